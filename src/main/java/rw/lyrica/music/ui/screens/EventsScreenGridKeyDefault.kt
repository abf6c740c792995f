/*
 * Key function returning null for every item, whatever it receives.
 */
package rw.lyrica.music.ui.screens

internal object EventsScreenGridKeyDefault : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
