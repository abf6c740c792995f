/*
 * Holds a decoded search reply: top results, songs, artists, an optional correction and
 * suggestions.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable
import rw.lyrica.music.data.model.SearchSuggestion

/**
 * Each field has a default, so a reply missing a key still decodes to an empty list or null.
 */
@Serializable
internal data class WorkerSearchResponse(
    val topResults: List<WorkerTopResult> = emptyList(),
    val songs: List<WorkerSong> = emptyList(),
    val artists: List<WorkerArtist> = emptyList(),
    val correction: SearchSuggestion? = null,
    val suggestions: List<SearchSuggestion> = emptyList()
)
