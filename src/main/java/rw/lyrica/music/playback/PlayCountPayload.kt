package rw.lyrica.music.playback

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/analytics/play; times are in seconds.
 */
@Serializable
data class PlayCountPayload(
    val songId: String,
    val playedSeconds: Double,
    val totalDurationSeconds: Double,
)
