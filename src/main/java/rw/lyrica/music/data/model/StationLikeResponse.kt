/*
 * Carries the decoded reply to a station like request.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys onto the camelCase properties.
 */
@Serializable
data class StationLikeResponse(
    val success: Boolean,
    @SerialName("station_id") val stationId: String,
    @SerialName("is_liked") val isLiked: Boolean,
    @SerialName("like_count") val likeCount: Int
)
