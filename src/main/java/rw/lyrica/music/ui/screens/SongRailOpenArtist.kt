/*
 * Binds a song to openArtist as a callback that takes no arguments.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Song

internal class SongRailOpenArtist(
    private val song: Song,
    private val openArtist: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Does nothing when artistSlug is null.
        song.artistSlug?.let(openArtist)
    }
}
