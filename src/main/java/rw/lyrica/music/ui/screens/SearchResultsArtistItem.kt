/*
 * Draws the artist at a list index as an ArtistRow whose click passes that artist's slug to
 * openArtist.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import rw.lyrica.music.data.model.Artist

internal class SearchResultsArtistItem(
    private val items: List<Artist>,
    private val openArtist: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val artist = items[index]
        ArtistRow(artist = artist, onClick = { openArtist(artist.slug) })
    }
}
