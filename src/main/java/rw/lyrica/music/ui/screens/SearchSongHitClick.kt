/*
 * Opens the song of a search hit by slug; any hit that is not a SongHit makes the cast throw.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.CatalogSearchHit

internal class SearchSongHitClick(
    private val openSong: (String) -> Unit,
    private val hit: CatalogSearchHit
) : () -> Unit {
    override fun invoke() = openSong((hit as CatalogSearchHit.SongHit).song.slug)
}
