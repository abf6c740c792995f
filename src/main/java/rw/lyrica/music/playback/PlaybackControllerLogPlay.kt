/*
 * Reports a play to the analytics endpoint from a position and duration already captured in
 * milliseconds, so it needs no player; a thrown failure instead counts the play through the
 * download repository.
 */
package rw.lyrica.music.playback

import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.data.model.Song

internal suspend fun PlaybackController.recordPlayback(song: Song, position: Long, duration: Long) {
    runCatching {
        val url = "${config.lyricaApiUrl}/api/analytics/play"
        val payload = PlayCountPayload(
            songId = song.id,
            playedSeconds = position / 1000.0,
            totalDurationSeconds = duration / 1000.0,
        )
        val body = json.encodeToString(payload).toRequestBody("application/json".toMediaType())
        network.execute(Request.Builder().url(url).post(body).build())
    }.onFailure {
        // Count the play locally when it could not be reported.
        downloads?.incrementPlay(song.id)
    }
}
