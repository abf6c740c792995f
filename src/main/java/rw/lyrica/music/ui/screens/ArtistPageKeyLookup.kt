/*
 * Maps a list index to the string key of the song there.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Song

class ArtistPageKeyLookup(
    private val key: (Song) -> String,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
