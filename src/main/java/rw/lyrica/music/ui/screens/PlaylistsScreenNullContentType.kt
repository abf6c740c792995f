package rw.lyrica.music.ui.screens

// Default content type for list items: every item gets null.
object PlaylistsScreenNullContentType : (Any?) -> Nothing? {
    /**
     * The argument is never read, so any value, null included, gives null.
     */
    override fun invoke(item: Any?) = null
}
