package rw.lyrica.music.ui.screens

// Default content type for list items: every item gets null.
object LikesScreenNoKey : (Any?) -> Nothing? {
    /**
     * The argument is never read, so any value, null included, gives null.
     */
    override fun invoke(o: Any?) = null
}
