/*
 * Key function that returns null for every downloaded song given.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.DownloadedSong

object DownloadsDefaultKey : (DownloadedSong) -> Any? {
    override fun invoke(item: DownloadedSong): Any? = null
}
