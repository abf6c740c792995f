/*
 * Serializable payload holding a recommendation id, its source and the recommended songs.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable
import rw.lyrica.music.data.model.Song

@Serializable
internal data class RecommendationsResponse(
    val recommendationId: String,
    val source: String,
    val songs: List<Song>,
)
