/*
 * Keeps the catalog mode in CatalogModeStore and mirrors it to the Lyrica API's user catalog-mode
 * endpoint. restore copies the server's value into the store. persist writes the store first and
 * then sends a PATCH, so the local mode changes even when the upload is skipped or fails. Both
 * calls skip the network when nobody is signed in, the API URL is not https, or there is no token,
 * and any request or decoding failure leaves the stored mode as the result.
 */
package rw.lyrica.music.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient

class CatalogModeSync(
    private val config: AppConfig,
    private val auth: AuthSession,
    private val network: NetworkClient,
    private val store: CatalogModeStore,
) {
    suspend fun restore(): String {
        if (!auth.isSignedIn || !config.lyricaApiUrl.startsWith("https://")) return store.mode
        val token = auth.token() ?: return store.mode
        return runCatching {
            val request = Request.Builder()
                .url("${config.lyricaApiUrl}/api/user/catalog-mode")
                .header("Authorization", "Bearer $token")
                .build()
            network.json.decodeFromString(
                CatalogModePayload.serializer(),
                network.execute(request),
            ).normalizedMode.also { store.mode = it }
        }.getOrDefault(store.mode)
    }

    suspend fun persist(mode: String) {
        val normalized = mode.normalizedCatalogMode()
        store.mode = normalized
        if (!auth.isSignedIn || !config.lyricaApiUrl.startsWith("https://")) return
        val token = auth.token() ?: return
        runCatching {
            val body = network.json
                .encodeToString(CatalogModePayload.serializer(), CatalogModePayload(normalized))
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("${config.lyricaApiUrl}/api/user/catalog-mode")
                .patch(body)
                .header("Authorization", "Bearer $token")
                .build()
            network.execute(request)
        }
    }
}

/**
 * Any value other than exactly "worldwide" becomes "rwanda", so "Worldwide" with a capital maps to
 * "rwanda".
 */
fun String.normalizedCatalogMode(): String =
    if (this == "worldwide") "worldwide" else "rwanda"
