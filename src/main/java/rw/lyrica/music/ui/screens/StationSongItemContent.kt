/*
 * Adds one lazy-list row per station song: opening a row passes that song's slug to openSong,
 * while playing it starts the song on the controller right away and then launches a coroutine in
 * the given scope that asks the repository to play the whole station.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import rw.lyrica.music.data.StationsRepository
import rw.lyrica.music.data.model.StationItem
import rw.lyrica.music.data.model.StationSongItem
import rw.lyrica.music.playback.PlaybackController

internal fun LazyListScope.StationSongItemContent(
    songs: List<StationSongItem>,
    openSong: (String) -> Unit,
    playbackController: PlaybackController,
    scope: CoroutineScope,
    stationsRepository: StationsRepository,
    station: StationItem
) {
    // No key is given, so Compose tracks these rows by position.
    items(items = songs) { songItem ->
        StationSongRow(
            song = songItem,
            onOpen = { openSong(songItem.slug) },
            onPlay = {
                playbackController.play(songItem.toSong())
                scope.launch { playStation(stationsRepository, station) }
            }
        )
    }
}
