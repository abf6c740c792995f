/*
 * Turns a per-item key function into a lookup by index over items.
 */
package rw.lyrica.music.ui.screens

class PlaylistsScreenKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
