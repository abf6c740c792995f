package rw.lyrica.music.ui.components

/**
 * Where a catalog video plays from: the YouTube player for a video ID, or ExoPlayer for a direct
 * URL.
 */
sealed class CatalogVideoSource {
    data class YouTube(val videoID: String) : CatalogVideoSource()
    data class Direct(val url: String) : CatalogVideoSource()
}
