/*
 * Reports a play to the analytics endpoint using the live controller's position and duration,
 * converted to seconds; if the request throws, the play is counted through the download repository
 * instead.
 */
package rw.lyrica.music.playback

import androidx.media3.session.MediaController
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.data.model.Song

internal suspend fun PlaybackController.recordControllerPlayback(song: Song, player: MediaController) {
    runCatching {
        val url = "${config.lyricaApiUrl}/api/analytics/play"
        val payload = PlayCountPayload(
            songId = song.id,
            playedSeconds = player.currentPosition / 1000.0,
            totalDurationSeconds = player.duration / 1000.0,
        )
        val body = json.encodeToString(payload).toRequestBody("application/json".toMediaType())
        // The response returned by execute is not inspected.
        network.execute(Request.Builder().url(url).post(body).build())
    }.onFailure {
        // Count the play locally when it could not be reported.
        downloads?.incrementPlay(song.id)
    }
}
