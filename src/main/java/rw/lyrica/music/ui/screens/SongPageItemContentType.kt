/*
 * Turns a per-song content-type function into a lookup by index over a fixed song list.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Song

private class SongPageItemContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
