package rw.lyrica.music.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import rw.lyrica.music.data.DownloadedSong
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.components.SongResultRow

/**
 * One downloaded song: its row plays the local files, and Remove asks for confirmation.
 */
@Composable
fun DownloadedSongItem(
    record: DownloadedSong,
    player: PlaybackController,
    removeIdState: MutableState<String?>,
) {
    val song = record.song
    // Play from the downloaded files, falling back to the remote cover when no artwork was saved
    val localSong = song.copy(
        audioUrl = File(record.localAudioPath).toURI().toString(),
        coverUrl = record.localArtworkPath?.let { File(it).toURI().toString() } ?:
        song.coverUrl,
    )
    // Playback gets the copy, so it uses the local audio file URI rather than the song's
    // original URL.
    SongResultRow(
        song = localSong,
        onClick = { player.play(localSong, source = "download") },
    )
    // Only stores the song id as pending removal; this row deletes nothing itself.
    TextButton(onClick = { removeIdState.value = song.id }, content = { Text("Remove") })
}
