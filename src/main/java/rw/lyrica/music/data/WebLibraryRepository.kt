package rw.lyrica.music.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.InvalidConfigurationException
import rw.lyrica.music.data.network.NetworkClient

/**
 * Implements LibraryRepository over HTTP. Every call goes through request(), so a non-https base
 * URL or a missing token throws before anything is sent.
 */
class WebLibraryRepository(
    private val config: AppConfig,
    private val auth: AuthSession,
    private val network: NetworkClient,
) : LibraryRepository {
    /**
     * Makes two requests in sequence, likes and then saves. If either one throws, no state is
     * returned.
     */
    override suspend fun songState(id: String): SongPreferenceState =
        SongPreferenceState(
            liked = get<LikeResponse>("api/library/likes?songId=$id").liked,
            saved = get<SaveResponse>("api/library/saves?songId=$id").saved,
        )

    /**
     * Returns the liked flag from the server's reply to the POST, not a value worked out on the
     * client.
     */
    override suspend fun toggleLike(id: String): Boolean =
        post("api/library/likes", network.json.encodeToString(SongBody(id)), LikeResponse.serializer()).liked

    override suspend fun toggleSave(id: String): Boolean =
        post("api/library/saves", network.json.encodeToString(SongBody(id)), SaveResponse.serializer()).saved

    override suspend fun artistState(id: String): ArtistFollowState =
        get<FollowResponse>("api/library/followed-artists?artistId=$id").state()

    override suspend fun toggleFollow(id: String): ArtistFollowState =
        post(
            "api/library/followed-artists",
            network.json.encodeToString(ArtistBody(id)),
            FollowResponse.serializer(),
        ).state()

    /**
     * Being inline and reified lets decodeFromString find T's serializer at compile time. post()
     * is not inline, so it takes an explicit serializer instead.
     */
    private suspend inline fun <reified T> get(path: String): T =
        network.json.decodeFromString<T>(network.execute(request(path)))

    private suspend fun <T> post(path: String, encoded: String, serializer: KSerializer<T>): T {
        // Keeps the URL and Authorization header from request() and only replaces the method with
        // a POST carrying the JSON body.
        val response = network.execute(
            request(path).newBuilder()
                .post(encoded.toRequestBody(JSON_MEDIA_TYPE))
                .build(),
        )
        return network.json.decodeFromString(serializer, response)
    }

    /**
     * The URL check runs before the token lookup, so a bad base URL throws
     * InvalidConfigurationException even when signed out.
     */
    private suspend fun request(path: String): Request {
        // Only secure endpoints may receive the bearer token
        if (!config.lyricaApiUrl.startsWith("https://")) {
            throw InvalidConfigurationException()
        }
        val token = auth.token() ?: throw SecurityException("Sign in required")
        return Request.Builder()
            .url("${config.lyricaApiUrl}/$path")
            .header("Authorization", "Bearer $token")
            .build()
    }
}
