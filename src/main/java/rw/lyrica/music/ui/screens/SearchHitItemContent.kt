/*
 * Draws one search result row for a list index and picks the row by the hit's type. Song hits get
 * a SongResultRow, and artist hits get an ArtistRow. Each click handler is remembered per hit.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.CatalogSearchHit
import rw.lyrica.music.ui.components.SongResultRow

internal class SearchHitItemContent(
    private val items: List<CatalogSearchHit>,
    private val openSong: (String) -> Unit,
    private val openArtist: (Artist) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val hit = items[index]
        when (hit) {
            is CatalogSearchHit.SongHit -> {
                // The remember is keyed on the callback and the hit, so the same handler is reused
                // across recompositions until either one changes.
                val openSong = remember(openSong, hit) { SearchSongHitClick(openSong, hit) }
                SongResultRow(
                    song = hit.song,
                    onClick = openSong,
                    onArtistClick = openArtist,
                )
            }

            is CatalogSearchHit.ArtistHit -> {
                // This lambda captures this hit's artist, so it has to be rebuilt whenever the hit
                // changes.
                val openArtist = remember(openArtist, hit) {
                    { openArtist(hit.artist) }
                }
                ArtistRow(
                    artist = hit.artist,
                    onClick = openArtist,
                )
            }
        }
    }
}
