/*
 * Maps a grid index to an item key by applying the key function to that station.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.StationItem

class StationsGridKeyLookup(
    private val key: (Any) -> Any,
    val items: List<StationItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
