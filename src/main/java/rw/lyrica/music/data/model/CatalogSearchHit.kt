/*
 * Search result that holds either one matched Song or one matched Artist.
 */
package rw.lyrica.music.data.model

sealed interface CatalogSearchHit {
    data class SongHit(val song: Song) : CatalogSearchHit
    data class ArtistHit(val artist: Artist) : CatalogSearchHit
}
