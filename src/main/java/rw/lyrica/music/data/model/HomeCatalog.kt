/*
 * Groups the trending, new-release and featured-artist lists in one value.
 */
package rw.lyrica.music.data.model

data class HomeCatalog(
    val trending: List<Song>,
    val newReleases: List<Song>,
    val featuredArtists: List<Artist>,
)
