/*
 * Posts each playback event as JSON to the personalization playback endpoint under the configured
 * API URL, authenticated with the session's bearer token.
 */
package rw.lyrica.music.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient

class WebPlaybackTelemetry(
    private val config: AppConfig,
    private val auth: AuthSession,
    private val network: NetworkClient,
) : PlaybackTelemetry {
    override suspend fun checkpoint(event: PlaybackEvent) {
        // Nothing is sent while there is no token or the API URL is blank, and checkpoint simply
        // returns without error.
        val token = auth.token() ?: return
        if (config.lyricaApiUrl.isBlank()) return
        val request = Request.Builder()
            .url("${config.lyricaApiUrl}/api/personalization/playback")
            .header("Authorization", "Bearer $token")
            .post(network.json.encodeToString(PlaybackEvent.serializer(), event).toRequestBody("application/json".toMediaType()))
            .build()
        // The result of execute is not read here.
        network.execute(request)
    }
}
