/*
 * Fetches up to 12 mix recommendations in a coroutine started by replenishMix and appends the
 * unseen songs to both the controller and the state queue. It sends the ids already used and the
 * history, then saves the grown queue. A failure clears isMixLoading and shows a retry notice.
 */
package rw.lyrica.music.playback

import java.util.UUID
import kotlinx.coroutines.flow.update
import rw.lyrica.music.data.RecommendationsRepository
import rw.lyrica.music.data.model.QueueEntry

internal suspend fun PlaybackController.fetchMixRecommendations(
    repository: RecommendationsRepository,
    state: PlaybackUiState,
    seedId: String,
    currentId: String,
) {
    runCatching {
        repository.mix(
            state.mixId,
            seedId,
            currentId,
            mixUsedIds.toList(),
            state.history.map { it.id },
            12,
        )
    }.onSuccess { mixBatch ->
        // An answer for a mix that has since ended (disableMix) or been replaced is dropped.
        if (mixSeedId != seedId) return@onSuccess
        // On a cycle reset the used set restarts with only the current song, so earlier mix songs
        // may return but the playing one does not.
        if (mixBatch.cycleReset) {
            mixUsedIds.clear()
            mixUsedIds.add(currentId)
        }
        // Songs already used are dropped: with used {A, B}, batch [B, C, D] adds C and D.
        val fresh = mixBatch.songs.filter { it.id !in mixUsedIds }
        mixUsedIds.addAll(fresh.map { it.id })
        val additions = fresh.map { song ->
            QueueEntry(
                UUID.randomUUID().toString(),
                resolvePlayableSong(song),
                mixBatch.recommendationId,
                "mix",
            )
        }
        controller?.addMediaItems(additions.map { mediaItem(it) })
        _state.update {
            it.copy(
                queue = it.queue + additions,
                isMixLoading = false,
                mixId = mixBatch.mixId,
            )
        }
        persist(_state.value.queue)
    }.onFailure { error ->
        _state.update { it.copy(notice = "Mix will retry: ${error.localizedMessage}", isMixLoading = false) }
    }
}
