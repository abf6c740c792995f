package rw.lyrica.music.ui.screens

// Default content type for list items: always null.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, and the Nothing? return type allows only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
