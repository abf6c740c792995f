/*
 * Serializable request body that carries only an artist identifier.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable

@Serializable
data class ArtistBody(
    val artistId: String
)
