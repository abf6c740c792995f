/*
 * Draws a SongResultRow for the song at a given list index and passes artist taps straight
 * through.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.components.SongResultRow

internal class SongItemContent(
    private val items: List<Song>,
    private val openSong: (String) -> Unit,
    private val openArtist: (Artist) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song = items[index]
        // The remember is keyed on the callback and the song, so the click handler is rebuilt only
        // when one of them changes.
        val openSong = remember(openSong, song) { SearchSongClick(openSong, song) }

        SongResultRow(
            song = song,
            onClick = openSong,
            onArtistClick = openArtist,
        )
    }
}
