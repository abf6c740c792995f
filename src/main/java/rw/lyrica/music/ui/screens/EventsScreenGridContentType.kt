/*
 * Returns contentType of the item at a given index; out-of-range indexes throw.
 */
package rw.lyrica.music.ui.screens

internal class EventsScreenGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
