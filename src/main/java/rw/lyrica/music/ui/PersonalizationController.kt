/*
 * Keeps the signed-in user's recommendations and the sets of liked, saved and followed ids as
 * flows the UI can observe. Each load or toggle launches a coroutine that calls a repository and
 * writes its result into the matching flow. Failed library calls leave the sets unchanged.
 * Successful toggles also refetch recommendations. updateAuthenticatedUser drives the lifecycle:
 * it reloads recommendations on sign-in and resets all state on sign-out.
 */
package rw.lyrica.music.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import rw.lyrica.music.data.LibraryRepository
import rw.lyrica.music.data.RecommendationsRepository
import rw.lyrica.music.data.model.RecommendedCatalog
import rw.lyrica.music.playback.PlaybackController

class PersonalizationController(
    private val recommendations: RecommendationsRepository,
    private val library: LibraryRepository,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate means flow
     * writes happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _recommendationState = MutableStateFlow<LoadState<RecommendedCatalog>>(LoadState.Idle)
    val recommendationState: StateFlow<LoadState<RecommendedCatalog>> = _recommendationState.asStateFlow()
    val likedIds = MutableStateFlow<Set<String>>(emptySet())
    val savedIds = MutableStateFlow<Set<String>>(emptySet())
    val followedArtistIds = MutableStateFlow<Set<String>>(emptySet())

    fun loadRecommendations() = scope.launch {
        _recommendationState.value = LoadState.Loading
        // Loading is published first, so observers see it before the result. A throwable with no
        // localized message falls back to the fixed text.
        _recommendationState.value = runCatching { recommendations.recommendations() }.fold({ LoadState.Loaded(it) }, { LoadState.Failed(it.localizedMessage ?: "Recommendations unavailable") })
    }

    /**
     * Called with the signed-in user's id, or null after sign-out.
     */
    fun updateAuthenticatedUser(userId: String?, playback: PlaybackController) {
        // Playback access is updated before personalization state is reloaded or cleared.
        playback.updateAuthenticationAccess(userId != null)
        if (userId == null) clear()
        else loadRecommendations()
    }

    fun clear() {
        _recommendationState.value = LoadState.Idle
        likedIds.value = emptySet()
        savedIds.value = emptySet()
        followedArtistIds.value = emptySet()
    }

    /**
     * One songState result updates both sets. If the call throws, getOrNull yields null and
     * nothing changes.
     */
    fun loadSong(id: String) = scope.launch { runCatching { library.songState(id) }.getOrNull()?.let { likedIds.value = likedIds.value.with(id, it.liked); savedIds.value = savedIds.value.with(id, it.saved) } }
    /**
     * Membership follows the value the repository returns rather than a local flip. For example, a
     * return of true adds the id even if it was already present.
     */
    fun toggleLike(id: String) = scope.launch { runCatching { library.toggleLike(id) }.getOrNull()?.let { likedIds.value = likedIds.value.with(id, it); loadRecommendations() } }
    fun toggleSave(id: String) = scope.launch { runCatching { library.toggleSave(id) }.getOrNull()?.let { savedIds.value = savedIds.value.with(id, it); loadRecommendations() } }
    fun loadArtist(id: String) = scope.launch { runCatching { library.artistState(id) }.getOrNull()?.let { followedArtistIds.value = followedArtistIds.value.with(id, it.following) } }
    fun toggleFollow(id: String) = scope.launch { runCatching { library.toggleFollow(id) }.getOrNull()?.let { followedArtistIds.value = followedArtistIds.value.with(id, it.following); loadRecommendations() } }
}

// Adds the id when enabled, otherwise removes it.
private fun Set<String>.with(id: String, enabled: Boolean) = if (enabled) this + id else this - id
