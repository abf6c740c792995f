/*
 * Holds a shared UTF-8 JSON media type and maps a source string to RecommendationSource, with any
 * unmatched string becoming SUPABASE_FALLBACK.
 */
package rw.lyrica.music.data

import okhttp3.MediaType.Companion.toMediaType
import rw.lyrica.music.data.model.RecommendationSource

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

internal fun String.toSource(): RecommendationSource =
    if (this == "gemini") RecommendationSource.GEMINI else RecommendationSource.SUPABASE_FALLBACK
