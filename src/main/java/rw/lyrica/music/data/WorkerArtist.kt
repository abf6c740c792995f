/*
 * Serializable artist shape read from the worker, mapping image_url and defaulting absent optional
 * fields to null or empty lists.
 */
package rw.lyrica.music.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import rw.lyrica.music.data.model.Artist

@Serializable
internal data class WorkerArtist(
    val id: String,
    val slug: String,
    val name: String,
    val bio: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    val genres: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
) {
    /**
     * Positional arguments: Artist's parameters must follow this order.
     */
    fun toArtist(): Artist = Artist(id, name, slug, bio, imageUrl, genres, languages)
}
