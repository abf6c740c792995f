/*
 * Click action that, when invoked, passes its song's slug to openSong.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.ProfileSummary

internal class LikesSongOpenAction(
    private val openSong: (String) -> Unit,
    private val song: ProfileSummary.LibrarySong,
) : () -> Unit {
    override fun invoke() = openSong(song.slug)
}
