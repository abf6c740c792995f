package rw.lyrica.music.ui.screens

// Default content type for grid items: always null.
object StationsGridNullContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item reports the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
