/*
 * Toggles a station's like through the repository and copies the returned liked flag and count
 * into the given states, which keep their old values on failure.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.runtime.MutableState
import rw.lyrica.music.data.StationsRepository
import rw.lyrica.music.data.model.StationItem

internal suspend fun toggleStationLike(
    stationsRepository: StationsRepository,
    station: StationItem,
    onAuthRequired: () -> Unit,
    isLiked: MutableState<Boolean>,
    likeCount: MutableState<Int>
) {
    try {
        val response = stationsRepository.toggleLike(station.slug)
        isLiked.value = response.isLiked
        likeCount.value = response.likeCount
    } catch (e: Exception) {
        val message = e.message
        // Only a failure whose message contains "Sign in" triggers the auth prompt; others are
        // dropped.
        if (message != null && message.contains("Sign in")) onAuthRequired()
    }
}
