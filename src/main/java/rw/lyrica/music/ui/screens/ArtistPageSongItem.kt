/*
 * Draws the song at an index as a result row whose click passes that song's slug to openSong.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.components.SongResultRow

class ArtistPageSongItem(
    private val items: List<Song>,
    private val openSong: (slug: String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val song = items[index]
        SongResultRow(song = song, onClick = { openSong(song.slug) })
    }
}
