/*
 * Turns a per-song key function into a lookup by index over a fixed song list.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Song

private class SongPageItemKey(
    private val key: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
