/*
 * Search results; every list defaults to empty and correction to null, so SearchCatalog() means no
 * results.
 */
package rw.lyrica.music.data.model

data class SearchCatalog(
    val topResults: List<CatalogSearchHit> = emptyList(),
    val songs: List<Song> = emptyList(),
    val artists: List<Artist> = emptyList(),
    val correction: SearchSuggestion? = null,
    val suggestions: List<SearchSuggestion> = emptyList(),
)
