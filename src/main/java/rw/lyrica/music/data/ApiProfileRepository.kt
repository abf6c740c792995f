/*
 * Fetches the signed-in user's library summary from the lyrica API and decodes it into
 * ProfileSummary, sending the session token as a bearer header.
 */
package rw.lyrica.music.data

import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient

class ApiProfileRepository(
    private val config: AppConfig,
    private val network: NetworkClient,
    private val auth: AuthSession,
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true },
) : ProfileRepository {
    override suspend fun fetchSummary(): ProfileSummary {
        // Without a token this throws IllegalStateException before any request is built.
        val token = auth.token() ?: error("Not signed in")
        // Trailing slashes are stripped so the appended path has no double slash.
        val base = config.lyricaApiUrl.trimEnd('/')
        val url = "$base/api/library/summary".toHttpUrl()
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()
        val body = network.execute(request)
        return json.decodeFromString(body)
    }
}
