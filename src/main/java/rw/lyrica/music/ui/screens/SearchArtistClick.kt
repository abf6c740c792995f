/*
 * Click handler that opens one fixed artist by passing its slug to openArtist.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Artist

private class SearchArtistClick(
    private val openArtist: (String) -> Unit,
    private val artist: Artist
) : () -> Unit {
    override fun invoke() = openArtist(artist.slug)
}
