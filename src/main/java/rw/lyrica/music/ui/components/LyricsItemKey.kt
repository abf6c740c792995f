/*
 * Builds a list key for each index by passing the index and its lyric line to the supplied key
 * function.
 */
package rw.lyrica.music.ui.components

import rw.lyrica.music.data.model.LyricLine

internal class LyricsItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<LyricLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
