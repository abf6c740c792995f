/*
 * Immutable bundle of a recommendation id, its RecommendationSource and its list of songs.
 */
package rw.lyrica.music.data.model

data class RecommendedCatalog(
    val recommendationId: String,
    val source: RecommendationSource,
    val songs: List<Song>,
)
