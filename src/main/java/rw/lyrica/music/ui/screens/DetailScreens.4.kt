package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.DownloadPhase
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.playback.PlaybackController

// Draws the per-song row of the list: the play and download buttons, the download
// progress or phase label, and any error or audio-unavailable notice.
@Composable
private fun LazyItemScope.songPageItem(song: Song, audioAvailable: Boolean, downloadState: State<DownloadUiState>, controller: rw.lyrica.music.playback.PlaybackController, repository: DownloadRepository, canDownload: Boolean, onClick: () -> Unit) {
    val task = songPageDownloadState(downloadState).tasks[song.id]
    val downloadProgress = task?.progress
    // "Downloaded" means a saved download exists for this song id. A running task takes priority
    // over it.
    val downloaded = songPageDownloadState(downloadState).downloads.any { it.song.id == song.id }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilledTonalButton(
            onClick = {},
        ) {
        }
        Button(
            onClick = { controller.play(song, autoplay = true) },
            enabled = audioAvailable,
        ) {
        }
        // Failed and cancelled tasks fall through to the branches below, so the row shows a normal
        // download button again instead of a spinner.
        if (task != null && task.phase !in setOf(DownloadPhase.FAILED, DownloadPhase.CANCELLED)) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    // A null progress means the fraction is unknown, so an indeterminate spinner
                    // is drawn instead.
                    if (downloadProgress != null) {
                        CircularProgressIndicator(
                            progress = { downloadProgress },
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 2.5.dp,
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 2.5.dp,
                        )
                    }
                }
                // The label comes from the enum name, so a name like ABC_DEF shows as "Abc_def".
                // Underscores are kept.
                Text(
                    text = task.phase.name.lowercase().replaceFirstChar { it.uppercase() },
                    color = Color.White.copy(alpha = .80f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } else if (downloaded) {
            FilledTonalButton(
                onClick = { downloadSong(repository, song) },
            ) {
            }
        } else if (canDownload) {
            FilledTonalButton(
                onClick = { repository.download(song) },
                enabled = audioAvailable,
            ) {
            }
        } else {
            FilledTonalButton(
                onClick = onClick,
            ) {
            }
        }
        }
    }
    // This sits outside the button row, so a task's error stays visible even after it has failed
    // or been cancelled.
    task?.error?.let {
        Text(it, color = MaterialTheme.colorScheme.errorContainer, style = MaterialTheme.typography.bodySmall)
    }
    // Missing audio disables only play and new downloads. The downloaded-song and fallback buttons
    // stay enabled.
    if (!audioAvailable) Text("R2 audio is unavailable. Video viewing remains available below.", color = Color.White.copy(alpha = .75f), style = MaterialTheme.typography.bodySmall)
}
