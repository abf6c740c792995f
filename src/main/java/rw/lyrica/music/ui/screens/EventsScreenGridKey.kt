/*
 * Gives each index the key of its item; out-of-range indexes throw.
 */
package rw.lyrica.music.ui.screens

internal class EventsScreenGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
