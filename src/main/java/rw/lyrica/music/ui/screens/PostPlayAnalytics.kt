/*
 * Posts the given body to the play analytics path under the configured API URL, returning any
 * failure as a Result.
 */
package rw.lyrica.music.ui.screens

import okhttp3.Request
import okhttp3.RequestBody
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient

suspend fun postPlayAnalytics(client: NetworkClient, config: AppConfig, body: RequestBody) = runCatching {
    client.execute(Request.Builder().url(config.lyricaApiUrl + "/api/analytics/play").post(body).build())
}
