package rw.lyrica.music.data.model

import kotlinx.serialization.Serializable

/**
 * The body of GET /api/stations/{id}: the station itself; its songs come from the separate songs
 * request.
 */
@Serializable
data class StationDetailResponse(
    val station: StationItem,
)
