/*
 * Holds a serialized success flag and station id, read from the "station_id" key.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StationPlayResponse(
    val success: Boolean,
    @SerialName("station_id") val stationId: String,
)
