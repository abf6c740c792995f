package rw.lyrica.music.data

import kotlinx.serialization.Serializable
import rw.lyrica.music.data.model.Song

/**
 * Persisted metadata for a downloaded song.
 */
@Serializable
data class DownloadedSong(
    val song: Song,
    val localAudioPath: String,
    val localArtworkPath: String? = null,
    val localLyricsPath: String? = null,

    val pendingPlays: Int = 0,
    val pendingViews: Int = 0,

    val lastOnlineTimestamp: Long = System.currentTimeMillis(),
)
