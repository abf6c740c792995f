/*
 * Turns a per-item content-type function into a lookup by index over items; an index outside the
 * list throws.
 */
package rw.lyrica.music.ui.screens

class PlaylistsScreenContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
