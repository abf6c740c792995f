/*
 * Adapts a per-item contentType function to an index lookup over items.
 */
package rw.lyrica.music.ui.screens

private class ArtistRailContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
