/*
 * Key function that returns null for every song, whatever its fields.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.Song

object ArtistPageDefaultKey : (Song) -> Any? {
    override fun invoke(item: Song): Any? = null
}
