/*
 * Two-valued enum naming which path produced a recommendation, as held by RecommendedCatalog.
 */
package rw.lyrica.music.data.model

enum class RecommendationSource {
    GEMINI,
    SUPABASE_FALLBACK,
}
