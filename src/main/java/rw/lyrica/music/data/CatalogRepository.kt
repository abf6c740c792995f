package rw.lyrica.music.data

import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.HomeCatalog
import rw.lyrica.music.data.model.SearchCatalog
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.data.model.SongDetail

interface CatalogRepository {
    suspend fun home(): HomeCatalog
    suspend fun artist(slug: String): Artist
    suspend fun song(slug: String): SongDetail
    suspend fun search(query: String): SearchCatalog
    suspend fun songsForArtist(artist: Artist): List<Song>
    /**
     * Without overrides, implementations always report "rwanda" and ignore every requested mode
     * change.
     */
    fun catalogMode(): String = "rwanda"
    fun setCatalogMode(mode: String) = Unit
}
