/*
 * Binds a song to openSong as a callback that takes no arguments and passes the song's slug.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Song

internal class SongRailOpenSong(
    private val song: Song,
    private val openSong: (String) -> Unit
) : () -> Unit {
    override fun invoke() = openSong(song.slug)
}
