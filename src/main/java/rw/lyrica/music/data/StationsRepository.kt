/*
 * Suspend contract for station data: a paged, sortable list, then detail, songs, play, view and
 * like-toggle calls addressed by one id-or-slug string.
 */
package rw.lyrica.music.data

import java.io.UnsupportedEncodingException
import rw.lyrica.music.data.model.StationDetailResponse
import rw.lyrica.music.data.model.StationLikeResponse
import rw.lyrica.music.data.model.StationListResponse
import rw.lyrica.music.data.model.StationPlayResponse
import rw.lyrica.music.data.model.StationSongsResponse
import rw.lyrica.music.data.model.StationSort

interface StationsRepository {
    /**
     * Defaults ask for 20 trending stations from offset 0 with no search text.
     */
    suspend fun stations(
        sort: StationSort = StationSort.TRENDING,
        limit: Int = 20,
        offset: Int = 0,
        search: String? = null,
    ): StationListResponse

    @Throws(UnsupportedEncodingException::class)
    suspend fun station(idOrSlug: String): StationDetailResponse

    @Throws(UnsupportedEncodingException::class)
    suspend fun stationSongs(idOrSlug: String): StationSongsResponse

    @Throws(UnsupportedEncodingException::class)
    suspend fun play(idOrSlug: String): StationPlayResponse

    /**
     * Returns the same response type as play.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun view(idOrSlug: String): StationPlayResponse

    @Throws(UnsupportedEncodingException::class)
    suspend fun toggleLike(idOrSlug: String): StationLikeResponse
}
