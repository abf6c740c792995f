/*
 * Asks the repository to play a station by its slug, discarding any Exception the request throws
 * so it does not reach the caller.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.StationsRepository
import rw.lyrica.music.data.model.StationItem

internal suspend fun playStation(
    stationsRepository: StationsRepository,
    station: StationItem
) {
    try {
        stationsRepository.play(station.slug)
    } catch (e: Exception) {
        // Failures are ignored.
    }
}
