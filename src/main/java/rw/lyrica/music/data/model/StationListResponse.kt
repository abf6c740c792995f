/*
 * Carries one decoded page of stations; a reply without a sort key decodes as trending.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StationListResponse(
    val stations: List<StationItem>,
    val total: Int,
    val sort: String = "trending",
    val limit: Int,
    val offset: Int
)
