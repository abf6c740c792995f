package rw.lyrica.music.ui.screens

/**
 * Maps a list position to contentType(songs[index]); an out-of-range index throws.
 */
class ItemTypeAt(val contentType: (Any?) -> Any?, val songs: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(songs[index])
}
