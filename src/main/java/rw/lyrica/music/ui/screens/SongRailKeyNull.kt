/*
 * A key function that ignores its argument and always returns null.
 */
package rw.lyrica.music.ui.screens

private object SongRailKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
