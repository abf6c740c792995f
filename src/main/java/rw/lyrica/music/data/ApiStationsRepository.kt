/*
 * Builds requests to the station API, sends them through the network client and decodes each JSON
 * body into a typed response. Every method first resolves the base URL with requireApiUrl, adds
 * the catalog_mode query parameter from modeStore, and percent-encodes the id or slug path
 * segment. Listing and detail send a bearer header only when a token is available, while songs,
 * play and view never send one. toggleLike needs a token and throws before building any request if
 * there is none.
 */
package rw.lyrica.music.data

import java.net.URLEncoder

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.model.StationDetailResponse
import rw.lyrica.music.data.model.StationLikeResponse
import rw.lyrica.music.data.model.StationListResponse
import rw.lyrica.music.data.model.StationPlayResponse
import rw.lyrica.music.data.model.StationSongsResponse
import rw.lyrica.music.data.model.StationSort
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.InvalidConfigurationException
import rw.lyrica.music.data.network.NetworkClient

class ApiStationsRepository(
  private val config: AppConfig,
  private val network: NetworkClient,
  private val auth: AuthSession,
  private val modeStore: CatalogModeStore,
) : StationsRepository {

  private fun requireApiUrl(): String {
    val url = config.lyricaApiUrl.trimEnd('/')
    if (url.isBlank() || !url.startsWith("http")) throw InvalidConfigurationException()
    return url
  }

  // Anonymous requests are sent without a header when the token lookup fails or is blank.
  private suspend fun authHeader(): String? =
    try {
      auth.token()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
    } catch (e: Exception) {
      null
    }

  override suspend fun stations(
    sort: StationSort,
    limit: Int,
    offset: Int,
    search: String?,
  ): StationListResponse {
    val base = requireApiUrl()
    val urlBuilder = "$base/api/stations".toHttpUrl().newBuilder()
      .addQueryParameter("sort", sort.apiValue)
      .addQueryParameter("limit", limit.coerceIn(1, 100).toString())
      .addQueryParameter("offset", offset.coerceAtLeast(0).toString())
      .addQueryParameter("catalog_mode", modeStore.mode)
    // A null or blank search leaves the parameter out entirely instead of sending an empty filter.
    search?.takeIf { it.isNotBlank() }?.let { urlBuilder.addQueryParameter("search", it) }
    val url = urlBuilder.build()

    val builder = Request.Builder().url(url).get()
    // The header is set only when authHeader returns a value, so signed-out users still get the
    // list.
    authHeader()?.let { builder.header("Authorization", it) }
    return network.json.decodeFromString(StationListResponse.serializer(), network.execute(builder.build()))
  }

  override suspend fun station(idOrSlug: String): StationDetailResponse {
    val url = "${requireApiUrl()}/api/stations/${idOrSlug.encodeForUrl()}".toHttpUrl().newBuilder()
      .addQueryParameter("catalog_mode", modeStore.mode)
      .build()
    val builder = Request.Builder().url(url).get()
    authHeader()?.let { builder.header("Authorization", it) }
    return network.json.decodeFromString(StationDetailResponse.serializer(), network.execute(builder.build()))
  }

  override suspend fun stationSongs(idOrSlug: String): StationSongsResponse {
    val url = "${requireApiUrl()}/api/stations/${idOrSlug.encodeForUrl()}/songs".toHttpUrl().newBuilder()
      .addQueryParameter("catalog_mode", modeStore.mode)
      .build()
    val request = Request.Builder().url(url).get().build()
    return network.json.decodeFromString(StationSongsResponse.serializer(), network.execute(request))
  }

  override suspend fun play(idOrSlug: String): StationPlayResponse {
    val url = "${requireApiUrl()}/api/stations/${idOrSlug.encodeForUrl()}/play".toHttpUrl().newBuilder()
      .addQueryParameter("catalog_mode", modeStore.mode)
      .build()
    // OkHttp requires a body for POST, so an empty body with no media type is sent.
    val request = Request.Builder().url(url).post(ByteArray(0).toRequestBody(null)).build()
    return network.json.decodeFromString(StationPlayResponse.serializer(), network.execute(request))
  }

  override suspend fun view(idOrSlug: String): StationPlayResponse {
    val url = "${requireApiUrl()}/api/stations/${idOrSlug.encodeForUrl()}/view".toHttpUrl().newBuilder()
      .addQueryParameter("catalog_mode", modeStore.mode)
      .build()
    val request = Request.Builder().url(url).post(ByteArray(0).toRequestBody(null)).build()
    // The view endpoint decodes into the same StationPlayResponse shape as play.
    return network.json.decodeFromString(StationPlayResponse.serializer(), network.execute(request))
  }

  override suspend fun toggleLike(idOrSlug: String): StationLikeResponse {
    // A null token throws IllegalStateException with this message. Unlike authHeader, a blank
    // token is not filtered out, and exceptions from token() propagate to the caller.
    val token = auth.token() ?: error("Sign in to like stations")
    val url = "${requireApiUrl()}/api/stations/${idOrSlug.encodeForUrl()}/like".toHttpUrl().newBuilder()
      .addQueryParameter("catalog_mode", modeStore.mode)
      .build()
    val request = Request.Builder()
      .url(url)
      .post(ByteArray(0).toRequestBody(null))
      .header("Authorization", "Bearer $token")
      .build()
    return network.json.decodeFromString(StationLikeResponse.serializer(), network.execute(request))
  }

  /**
   * URLEncoder turns '/' into %2F, so "rock/pop" stays one path segment as "rock%2Fpop" rather
   * than adding a level to the route.
   */
  private fun String.encodeForUrl(): String =
    URLEncoder.encode(this, "UTF-8")
}
