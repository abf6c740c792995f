/*
 * A singleton function that ignores its argument and always returns null.
 */
package rw.lyrica.music.ui.screens

private object GenreDiscoveryKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
