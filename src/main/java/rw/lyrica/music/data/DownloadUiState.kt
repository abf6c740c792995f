/*
 * Pairs downloaded songs with per-song task states and derives lookup maps from those tasks.
 */
package rw.lyrica.music.data

data class DownloadUiState(
    val downloads: List<DownloadedSong> = emptyList(),
    val tasks: Map<String, DownloadTaskState> = emptyMap(),
) {
    val progress: Map<String, Float>
        get() = tasks.mapNotNull { (songId, task) -> task.progress?.let { songId to it } }.toMap()

    val errors: Map<String, String>
        get() = tasks.mapNotNull { (songId, task) -> task.error?.let { songId to it } }.toMap()
}
