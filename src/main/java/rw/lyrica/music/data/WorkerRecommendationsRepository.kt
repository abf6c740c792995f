/*
 * Fetches song recommendations and mixes from a remote recommendations API, attaching the
 * signed-in user's bearer token to each request. Both calls build their request through
 * authenticated, send it with the shared network client, decode the JSON reply and copy its fields
 * into catalog models. Each request also carries the catalog mode currently held by the mode
 * store.
 */
package rw.lyrica.music.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.model.MixCatalog
import rw.lyrica.music.data.model.RecommendedCatalog
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.InvalidConfigurationException
import rw.lyrica.music.data.network.NetworkClient

class WorkerRecommendationsRepository(
    private val config: AppConfig,
    private val auth: AuthSession,
    private val network: NetworkClient,
    private val modeStore: CatalogModeStore,
) : RecommendationsRepository {
    override suspend fun recommendations(count: Int): RecommendedCatalog {
        // count is clamped to 1..50, so asking for 0 sends count=1 and asking for 200 sends
        // count=50.
        val url = "${config.recommendationsApiUrl}/v1/recommendations?count=${count.coerceIn(1, 50)}&catalog_mode=${modeStore.mode}"
        val response = network.json.decodeFromString<RecommendationsResponse>(network.execute(authenticated(url)))
        return RecommendedCatalog(response.recommendationId, response.source.toSource(), response.songs)
    }

    override suspend fun mix(
        mixId: String?,
        seedSongId: String,
        currentSongId: String,
        excludedSongIds: List<String>,
        recentSongIds: List<String>,
        count: Int,
    ): MixCatalog {
        // Only the first 5,000 excluded ids and the last 10 recent ids are sent, and count is
        // clamped to 1..20.
        val body = MixRequest(mixId, seedSongId, currentSongId, excludedSongIds.take(5_000), recentSongIds.takeLast(10), count.coerceIn(1, 20), modeStore.mode)
        val url = "${config.recommendationsApiUrl}/v1/mix"
        val request = authenticated(url).newBuilder()
            .post(network.json.encodeToString(MixRequest.serializer(), body).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val response = network.json.decodeFromString<MixResponse>(network.execute(request))
        return MixCatalog(response.mixId, response.recommendationId, response.source.toSource(), response.cycleReset, response.songs)
    }

    private suspend fun authenticated(url: String): Request {
        // The URL is checked before the token is read, so no token is attached to a non-HTTPS URL.
        if (!url.startsWith("https://")) throw InvalidConfigurationException()
        // A null token throws SecurityException.
        val token = auth.token() ?: throw SecurityException("Sign in required")
        return Request.Builder().url(url).header("Authorization", "Bearer $token").header("Accept", "application/json").build()
    }
}
