/*
 * Suspending contract for recording one PlaybackEvent as a checkpoint.
 */
package rw.lyrica.music.data

interface PlaybackTelemetry {
    suspend fun checkpoint(event: PlaybackEvent)
}
