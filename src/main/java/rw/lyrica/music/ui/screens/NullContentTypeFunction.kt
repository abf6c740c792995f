/*
 * A content-type function that ignores its item and always returns null.
 */
package rw.lyrica.music.ui.screens

private object NullContentTypeFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
