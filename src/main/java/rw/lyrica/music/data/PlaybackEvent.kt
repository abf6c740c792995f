/*
 * Serializable playback event passed to PlaybackTelemetry.checkpoint, carrying song, session,
 * position, duration and played ranges.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable

/**
 * Here source defaults to "android", while recommendationId and terminalReason default to null.
 */
@Serializable
data class PlaybackEvent(
    val eventId: String,
    val eventType: String,
    val songId: String,
    val sessionId: String,
    val position: Double,
    val duration: Double,
    val playedRanges: List<List<Double>>,
    val source: String = "android",
    val recommendationId: String? = null,
    val terminalReason: String? = null
)
