package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.ui.components.LocalPlaybackController

@Composable
fun DownloadsScreen(repository: DownloadRepository) {
    val state by repository.state.collectAsState()
    // The controller can be null, and then tapping a row starts nothing.
    val controller = LocalPlaybackController.current
    // Id of the song waiting for delete confirmation; null means no dialog is shown.
    var pendingDelete by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = { LyricaTopBar("الأغاني المحمّلة") }) { padding ->
        when (val st = state) {
            // Auth gets the same spinner as Loading, so this screen shows no separate sign-in
            // view.
            DownloadState.Loading, DownloadState.Auth -> Centered(padding) { CircularProgressIndicator() }
            is DownloadState.Error -> Centered(padding) { Text(st.message, color = MaterialTheme.colorScheme.error) }
            is DownloadState.Items -> {
                val songs = st.songs
                if (songs.isEmpty()) {
                    Centered(padding) { Text("لا توجد تنزيلات بعد. حمّل أغنية إلى هذا الحساب لتظهر هنا.") }
                } else {
                    LazyColumn(
                        modifier = Modifier.padding(padding),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying rows by id keeps each row's state tied to its song when the list
                        // changes; Compose throws if two songs share an id.
                        items(songs, key = { it.id }) { song ->
                            SongRow(song, onClick = { controller?.start(songs, songs.indexOf(song)) }) {
                                // Tapping only records the id; nothing is deleted until the dialog
                                // is confirmed.
                                IconButton(onClick = { pendingDelete = song.id }) {
                                    Icon(Icons.Default.Delete, contentDescription = "حذف",
                                        tint = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming, cancelling or dismissing resets pendingDelete to null, which closes the dialog.
    if (pendingDelete != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                Button(onClick = { pendingDelete?.let { repository.delete(it) }; pendingDelete = null }) { Text("حذف") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("إلغاء") } },
            title = { Text("حذف التنزيل؟") },
            text = { Text("سيُحذف الملف المحلي من هذا الجهاز.") }
        )
    }
}
