package rw.lyrica.music.data.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/** One shared HTTP client and JSON serializer for every repository. */
class NetworkClient {
    val json = Json { ignoreUnknownKeys = true; isLenient = true }
    val client = OkHttpClient()

    /**
     * Runs the call on the IO dispatcher and returns the body text. A failed call or a non-2xx
     * status throws IOException.
     */
    suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Request failed with HTTP ${response.code}")
            response.body.string()
        }
    }

    companion object {
        /** Path of the play/view analytics endpoint, relative to a backend base URL. */
        const val EVENTS_PATH = "api/analytics/play"
    }
}
