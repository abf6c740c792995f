package rw.lyrica.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One station as the stations API lists it; JSON keys are snake_case. isLiked is the signed-in
 * user's like and reads false for anonymous requests; isCustom marks a station with its own cover.
 */
@Serializable
data class StationItem(
    val id: String,
    val slug: String,
    val name: String,
    val description: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("play_count") val playCount: Int = 0,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("is_liked") val isLiked: Boolean = false,
    @SerialName("is_custom") val isCustom: Boolean = false,
)
