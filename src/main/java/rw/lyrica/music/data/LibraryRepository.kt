/*
 * Suspending reads and toggles of song preferences and artist follow state, each keyed by a string
 * id.
 */
package rw.lyrica.music.data

interface LibraryRepository {
    suspend fun songState(id: String): SongPreferenceState
    suspend fun artistState(id: String): ArtistFollowState
    suspend fun toggleLike(id: String): Boolean
    suspend fun toggleSave(id: String): Boolean
    suspend fun toggleFollow(id: String): ArtistFollowState
}
