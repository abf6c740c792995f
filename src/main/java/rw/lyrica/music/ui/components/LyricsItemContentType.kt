/*
 * Gives each lyric index a content type, and every index maps to null.
 */
package rw.lyrica.music.ui.components

import rw.lyrica.music.data.model.LyricLine

internal class LyricsItemContentType(private val items: List<LyricLine>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
