/*
 * Maps a list position to key(songs[index]); an out-of-range index throws.
 */
package rw.lyrica.music.ui.screens

class ItemKeyAt(val key: (Any?) -> Any?, val songs: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(songs[index])
}
