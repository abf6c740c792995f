/*
 * Looks up the downloaded song at an index and returns its string key.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.DownloadedSong

class DownloadsKeyLookup(
    private val key: (DownloadedSong) -> String,
    private val items: List<DownloadedSong>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
            key(items[index])
}
