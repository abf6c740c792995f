/*
 * Maps a grid index to a content type by applying the given function to the station at that index.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.StationItem

class StationsGridContentTypeLookup(
    private val contentType: (Any) -> Any?,
    val items: List<StationItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
