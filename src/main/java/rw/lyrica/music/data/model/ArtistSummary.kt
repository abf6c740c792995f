/*
 * Serializable artist reference: name is required, while id and slug default to null.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistSummary(
    val id: String? = null,
    val name: String,
    val slug: String? = null,
)
