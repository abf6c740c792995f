/*
 * Suspending contract for a recommended catalog and a mix catalog built from seed, current,
 * excluded and recent song IDs, both requesting 12 items by default.
 */
package rw.lyrica.music.data

import rw.lyrica.music.data.model.MixCatalog
import rw.lyrica.music.data.model.RecommendedCatalog

interface RecommendationsRepository {
    suspend fun recommendations(count: Int = 12): RecommendedCatalog
    suspend fun mix(
        mixId: String?,
        seedSongId: String,
        currentSongId: String,
        excludedSongIds: List<String>,
        recentSongIds: List<String>,
        count: Int = 12
    ): MixCatalog
}
