/*
 * Bundles a mix's ids, recommendation source, cycle-reset flag and songs.
 */
package rw.lyrica.music.data.model

data class MixCatalog(
    val mixId: String,
    val recommendationId: String,
    val source: RecommendationSource,
    val cycleReset: Boolean,
    val songs: List<Song>,
)
