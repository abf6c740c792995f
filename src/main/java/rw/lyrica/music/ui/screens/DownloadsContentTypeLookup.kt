/*
 * Turns a per-download content-type function into one keyed by list index; bad indices throw.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.DownloadedSong

class DownloadsContentTypeLookup(
    private val contentType: (DownloadedSong) -> Any?,
    private val items: List<DownloadedSong>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
            contentType(items[index])
}
