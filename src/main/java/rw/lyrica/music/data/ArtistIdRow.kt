/*
 * Serializable row whose artist_id field decodes to null when absent.
 */
package rw.lyrica.music.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArtistIdRow(
    @SerialName("artist_id") val artistId: String? = null
)
