/*
 * Turns a per-song content-type function into one that takes a list index.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Song

class ArtistPageContentTypeLookup(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
            contentType(items[index])
}
