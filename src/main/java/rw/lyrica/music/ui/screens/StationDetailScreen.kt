/*
 * Shows one station. It loads the station and its song list by slug and records a view, then draws
 * the cover, name, counts, a play button, a like toggle and the songs. The load state and retry
 * counter are remembered per slug, so opening another station starts again from Loading. The like
 * flag and count are local holders seeded from the loaded station and handed to toggleStationLike.
 * The play and like coroutines run in a scope tied to this screen.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import rw.lyrica.music.data.StationsRepository
import rw.lyrica.music.data.model.StationItem
import rw.lyrica.music.data.model.StationSongItem
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage
import rw.lyrica.music.ui.components.SongResultRow
import rw.lyrica.music.ui.theme.LyricaCard
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * Loads the station and its songs and records a view, then shows the station page.
 */
@Composable
fun StationDetailScreen(
    slug: String,
    repository: StationsRepository,
    playbackController: PlaybackController,
    onOpenSong: (String) -> Unit,
    onBack: () -> Unit,
    onRequestAuth: () -> Unit,
    isAuthenticated: Boolean,
) {
    // The pair holds the station and its songs together, so neither is shown until both have
    // loaded.
    var state by remember(slug) { mutableStateOf<LoadState<Pair<StationItem, List<StationSongItem>>>>(LoadState.Loading) }
    var attempt by remember(slug) { mutableStateOf(0) }
    // Runs again for a new slug or for each retry. A change cancels the running effect, which
    // drops an unfinished load.
    LaunchedEffect(slug, attempt) {
        state = runCatching {
            // The station and song requests run one after the other. If either throws, the whole
            // load becomes Failed with the error's message, or with the fallback text.
            val station = repository.station(slug).station
            val songs = repository.stationSongs(slug).songs
            // A failed view count does not fail the page.
            runCatching { repository.view(slug) }
            station to songs
        }.fold({ LoadState.Loaded(it) }, { LoadState.Failed(it.localizedMessage ?: "Station unavailable") })
    }
    when (val current = state) {
        LoadState.Idle, LoadState.Loading -> LoadingPage()
        is LoadState.Failed -> ErrorPage(current.message) {
            // Setting Loading before bumping attempt shows the loader at once. Bumping attempt
            // alone would leave the error on screen until the new load finished.
            state = LoadState.Loading
            attempt++
        }
        is LoadState.Loaded -> {
            val (station, songs) = current.value
            // The play and like launches below use this scope, so they are cancelled when the
            // Loaded content leaves composition.
            val scope = rememberCoroutineScope()
            // Both holders are reset when a new station object loads, for example after a retry.
            // They are passed to toggleStationLike, and the icon and count below read them.
            val isLiked = remember(station) { mutableStateOf(station.isLiked) }
            val likeCount = remember(station) { mutableStateOf(station.likeCount) }
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Box(Modifier.fillMaxWidth().aspectRatio(1f).background(LyricaCard)) {
                        AsyncImage(station.coverUrl, station.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // The page draws under the status bar, so the back button overlaid on the
                        // cover is padded below it.
                        IconButton(onBack, Modifier.windowInsetsPadding(WindowInsets.statusBars).padding(8.dp), content = backIcon)
                        // Custom stations get a dark translucent badge at the cover's bottom-left.
                        if (station.isCustom) {
                            Surface(
                                Modifier.align(Alignment.BottomStart).padding(12.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = Color.Black.copy(alpha = 0.55f),
                                content = customCoverBadge
                            )
                        }
                    }
                }
                item {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(station.name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
                        // A null or blank description shows no line.
                        station.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = LyricaMuted) }
                        // The song count is the length of the loaded list, while the play count
                        // comes from the station.
                        Text("${station.playCount} plays · ${songs.size} songs", color = LyricaMuted, style = MaterialTheme.typography.bodySmall)
                        // The play button is enabled only when songs is not empty, which protects
                        // songs.first() from throwing on an empty list.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The station's songs become the queue in order, and the play is
                            // recorded on the server.
                            Button(
                                onClick = {
                                    playbackController.play(songs.first().toSong())
                                    songs.drop(1).forEach { playbackController.addToQueue(it.toSong()) }
                                    scope.launch { playStation(repository, station) }
                                },
                                enabled = songs.isNotEmpty(),
                                content = playStationButtonContent
                            )
                            // Signed out, the sign-in sheet opens instead of a like request.
                            IconButton(onClick = {
                                if (isAuthenticated) {
                                    // isAuthenticated is read at tap time. The launched toggle
                                    // also receives onRequestAuth.
                                    scope.launch { toggleStationLike(repository, station, onRequestAuth, isLiked, likeCount) }
                                } else {
                                    onRequestAuth()
                                }
                            }) {
                                // The filled or outlined heart and its description follow
                                // isLiked.value, so they change as soon as the holder does.
                                Icon(
                                    if (isLiked.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = if (isLiked.value) "Unlike station" else "Like station"
                                )
                            }
                            Text("${likeCount.value}", color = LyricaMuted)
                        }
                    }
                }
                // This is called directly in the list builder, not inside an item. It gets the
                // same scope, repository and station as the header buttons.
                StationSongItemContent(songs, onOpenSong, playbackController, scope, repository, station)
                item(content = bottomSpacer)
            }
        }
    }
}

/**
 * A station song: the row opens the song page, the button plays it.
 */
@Composable
internal fun StationSongRow(song: StationSongItem, onOpen: () -> Unit, onPlay: () -> Unit) {
    // The song row takes the spare width through weight(1f), so the play button keeps its own size
    // at the end.
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // The conversion to Song is remembered per song, so it runs again only when a
            // different StationSongItem arrives.
            SongResultRow(song = remember(song) { song.toSong() }, onClick = onOpen)
        }
        IconButton(onClick = onPlay) {
            Icon(Icons.Default.PlayArrow, contentDescription = "Play")
        }
    }
}
