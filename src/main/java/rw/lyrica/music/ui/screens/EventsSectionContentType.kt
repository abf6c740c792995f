/*
 * Turns an index into its item's content type; indexes outside items throw.
 */
package rw.lyrica.music.ui.screens

internal class EventsSectionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
