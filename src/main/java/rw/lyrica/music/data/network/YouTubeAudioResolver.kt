package rw.lyrica.music.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object YouTubeAudioResolver {
    data class ResolvedStream(val url: String, val mimeType: String?)

    sealed class ResolveException(message: String) : Exception(message) {
        class InvalidVideoId : ResolveException("The YouTube video ID is invalid.")
        class BadResponse : ResolveException("YouTube returned an invalid response.")
        class NotPlayable : ResolveException("This video is not playable on this device.")
        class NoAudioStream : ResolveException("No downloadable audio stream was found for this video.")
    }

    /**
     * Exactly 11 letters, digits, underscores or hyphens. This also rules out quotes and
     * backslashes, so the ID can be spliced into the JSON body below without escaping.
     */
    private val videoIdPattern = Regex("^[A-Za-z0-9_-]{11}$")
    private const val PLAYER_API_URL =
        "https://www.youtube.com/youtubei/v1/player?key=YOUR_API_KEY"
    private const val USER_AGENT =
        "com.google.android.youtube/20.11.44 (Linux; U; Android 15) gzip"

    @Throws(ResolveException::class)
    suspend fun resolveAudioUrl(videoId: String, network: NetworkClient): String {
        if (!videoIdPattern.matches(videoId)) throw ResolveException.InvalidVideoId()

        val body = """
            {"context":{"client":{"clientName":"ANDROID","clientVersion":"20.11.44","androidSdkVersion":35,"hl":"en","gl":"US"}},"videoId":"$videoId","contentCheckOk":true,"racyCheckOk":true}
        """.trimIndent()

        val request = Request.Builder()
            .url(PLAYER_API_URL)
            .header("User-Agent", USER_AGENT)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        val response = try {
            network.execute(request)
        } catch (e: Exception) {
            // Any failure from the network call surfaces as BadResponse, with the original
            // exception kept as its cause.
            ResolveException.BadResponse().also { it.initCause(e) }.let { throw it }
        }

        return selectAudioStream(network.json, response).url
    }

    internal fun selectAudioStream(json: Json, response: String): ResolvedStream {
        val root = runCatching {
            json.parseToJsonElement(response).jsonObject
        }.getOrNull() ?: throw ResolveException.BadResponse()

        val playability = root["playabilityStatus"]?.jsonObject?.get("status")?.jsonPrimitive?.contentOrNull
        // A missing playabilityStatus or status is treated as not playable, like any value other
        // than "OK".
        if (playability != "OK") throw ResolveException.NotPlayable()

        val streamingData = root["streamingData"]?.jsonObject ?: throw ResolveException.NoAudioStream()
        val adaptive = streamingData["adaptiveFormats"]?.jsonArray ?: throw ResolveException.NoAudioStream()

        var best: ResolvedStream? = null
        var bestBitrate = -1L

        for (element in adaptive) {
            val format = element.jsonObject
            // Formats with a ciphered URL cannot be used directly.
            if (format.containsKey("cipher") || format.containsKey("signatureCipher")) continue

            val mimeType = format["mimeType"]?.jsonPrimitive?.contentOrNull ?: continue
            // A prefix match, so values such as "audio/mp4; codecs=..." with parameters still
            // pass.
            if (!mimeType.startsWith("audio/mp4")) continue

            val url = format["url"]?.jsonPrimitive?.contentOrNull ?: continue

            // A missing or non-numeric bitrate becomes -1. Because the comparison is strict and
            // the starting value is also -1, such a format is never chosen. Among equal bitrates,
            // the first one wins.
            val bitrate = (format["bitrate"] as? JsonPrimitive)?.longOrNull ?: -1L
            if (bitrate > bestBitrate) {
                bestBitrate = bitrate
                best = ResolvedStream(url = url, mimeType = mimeType)
            }
        }

        return best ?: throw ResolveException.NoAudioStream()
    }
}
