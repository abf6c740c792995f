/*
 * Decodes one station's details and song list from JSON using kotlinx.serialization.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only cover_url may be absent from the JSON; a missing cover_url decodes to null.
 */
@Serializable
data class StationSongsResponse(
    @SerialName("station_id") val stationId: String,
    val name: String,
    val slug: String,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("song_count") val songCount: Int,
    val songs: List<StationSongItem>,
)
