/*
 * Shows the playback history from the controller's state flow under a History title. A clear
 * button sits above the rows when there are entries, and a hint shows when there are none. Because
 * the flow is collected, the list follows each new state the controller emits, including the one
 * after clearHistory.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.components.LocalCatalogNavigation
import rw.lyrica.music.ui.components.SongResultRow
import rw.lyrica.music.ui.theme.LyricaMuted

// The recently played songs, newest first; a row opens its song page.
@Composable
fun HistoryScreenWrapper(playbackController: PlaybackController) {
    val state by playbackController.state.collectAsState()
    val navigation = LocalCatalogNavigation.current
    LibraryScaffold("History") {
        LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp)) {
            if (state.history.isEmpty()) item { Text("Nothing played yet.", color = LyricaMuted) }
            else item { TextButton(onClick = playbackController::clearHistory) { Text("Clear history") } }
            // Rows are keyed by song id, so Compose keeps each row's state with its song when the
            // history shifts.
            items(state.history, key = { it.id }) { song ->
                SongResultRow(song, onClick = { navigation.onOpenSong(song.slug) })
            }
        }
    }
}
