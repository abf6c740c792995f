/*
 * Adapts a per-item key function to look up keys by index.
 */
package rw.lyrica.music.ui.screens

private class SongRailKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
