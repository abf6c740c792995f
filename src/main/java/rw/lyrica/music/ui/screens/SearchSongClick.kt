/*
 * Click handler that opens one fixed song by passing its slug to openSong.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Song

internal class SearchSongClick(
    private val openSong: (String) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() = openSong(song.slug)
}
