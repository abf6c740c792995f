package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.DownloadPhase
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.data.DownloadedSong
import rw.lyrica.music.playback.PlaybackController

// Downloads screen: an empty message, or a list of downloaded songs and their transfer tasks.
@Composable
fun DownloadsScreen(
    repository: DownloadRepository,
    controller: PlaybackController,
    onBack: () -> Unit
) {
    val state by repository.state.collectAsState()
    // The selection lives here so all rows share it. Plain remember means it is lost when the
    // activity is recreated.
    val selectedSong = remember { mutableStateOf<DownloadedSong?>(null) }
    DetailScaffold("Downloads", onBack) { padding ->
        if (state.downloads.isEmpty() && state.tasks.isEmpty()) {
            // message: no downloads or queued work yet
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.Download,
                        null,
                        Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        "No Downloads Yet",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        "Download songs for offline listening.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Downloaded songs come first, keyed by song id; task rows follow with their own
                // keys. LazyColumn needs every key to be unique across both groups, so a song id
                // that equals a task key would fail at runtime.
                items(state.downloads, key = { it.song.id }) { DownloadedSongItem(it, controller, selectedSong) }
                // Tasks appear in the map's iteration order.
                state.tasks.forEach { (key, task) ->
                    item(key = key) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(task.title, fontWeight = FontWeight.SemiBold)
                            // Integer division rounds down to whole megabytes. For example,
                            // 1,572,864 of 5,242,880 bytes shows " · 1 MB / 5 MB". With no known
                            // total, the suffix is empty.
                            val size = task.totalBytes?.let { total ->
                                " · ${task.bytesReceived / (1024 * 1024)} MB / ${total / (1024 * 1024)} MB"
                            }.orEmpty()
                            // The enum name is turned into a label, so FAILED becomes "Failed".
                            Text(
                                task.phase.name.lowercase().replaceFirstChar(Char::uppercase) + size,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // A known progress draws a determinate bar. A null progress falls back
                            // to the indeterminate animation.
                            task.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                                ?: LinearProgressIndicator(Modifier.fillMaxWidth())
                            task.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            // Cancel and Dismiss both call the same remove(key). Only the label
                            // depends on the phase.
                            TextButton(onClick = { repository.remove(key) }) {
                                Text(if (task.phase == DownloadPhase.FAILED) "Dismiss" else "Cancel")
                            }
                        }
                    }
                }
            }
        }
    }
}
