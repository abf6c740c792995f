/*
 * A key function that ignores its item and always returns null.
 */
package rw.lyrica.music.ui.screens

private object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
