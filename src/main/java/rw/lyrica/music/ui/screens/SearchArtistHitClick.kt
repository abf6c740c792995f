/*
 * Opens the artist of a search hit by slug; any hit that is not an ArtistHit makes the cast throw.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.CatalogSearchHit

private class SearchArtistHitClick(
    private val openArtist: (String) -> Unit,
    private val hit: CatalogSearchHit
) : () -> Unit {
    override fun invoke() = openArtist((hit as CatalogSearchHit.ArtistHit).artist.slug)
}
