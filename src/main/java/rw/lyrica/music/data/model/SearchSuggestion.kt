/*
 * Serializable search suggestion, with score defaulting to 0.0 when the input omits it.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestion(
    val id: String,
    val label: String,
    val entityType: String,
    val score: Double = 0.0,
) {
    /**
     * Uppercases only the first character, so "artist" gives "Artist".
     */
    val typeLabel: String
        get() = entityType.replaceFirstChar { it.uppercase() }
}
