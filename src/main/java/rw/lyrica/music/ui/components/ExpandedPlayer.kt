/*
 * Renders the full-screen player from PlaybackController's state flow and swaps between a lyrics,
 * an artwork and a queue pane, keeping the chosen mode across configuration changes. The lyrics
 * pane fetches the song through CatalogRepository and follows the playback position. The artwork
 * pane sends seek, skip and transport taps to the controller. The queue pane sends shuffle,
 * repeat, play, remove and drag gestures back to it. Every pane reads the same PlaybackUiState
 * snapshot, so each state emission recomposes whichever pane is showing.
 */
package rw.lyrica.music.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import rw.lyrica.music.data.CatalogRepository
import rw.lyrica.music.data.model.Lyrics
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.playback.PlaybackUiState
import rw.lyrica.music.playback.isLocalAudioUrl
import rw.lyrica.music.ui.theme.LyricaBackground
import rw.lyrica.music.ui.theme.LyricaHello
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * Full-screen player over the app while state.showExpanded; back or the arrow dismisses it.
 * PlayerMode picks the pane: synced lyrics, artwork with the transport, or the editable queue.
 */
@Composable
fun ExpandedPlayer(
    controller: PlaybackController,
    repository: CatalogRepository,
    isAuthenticated: Boolean,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // player does not recompose in the background.
    val state by controller.state.collectAsStateWithLifecycle()
    val song = state.current?.song
    // This returns before the rememberSaveable below is reached, so while the player is hidden the
    // saved mode leaves composition, and reopening starts again on ARTWORK.
    if (!state.showExpanded || song == null) return
    // This keeps the chosen pane across rotation and process recreation for as long as the player
    // stays composed.
    var mode by rememberSaveable { mutableStateOf(PlayerMode.ARTWORK) }
    // The handler is registered only while the player is composed, so back closes the player first
    // and otherwise falls through to normal navigation.
    BackHandler { controller.showExpanded(false) }
    Column(Modifier.fillMaxSize().background(LyricaBackground).safeDrawingPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { controller.showExpanded(false) }) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Close player", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            // Tab labels come from the enum names, so LYRICS shows as "Lyrics", and renaming an
            // entry changes its label.
            PlayerMode.entries.forEach { entry ->
                TextButton(onClick = { mode = entry }) {
                    Text(
                        entry.name.lowercase().replaceFirstChar { it.uppercase() },
                        color = if (mode == entry) LyricaHello else LyricaMuted,
                        fontWeight = if (mode == entry) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        // weight(1f) gives the active pane all the height left below the header row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (mode) {
                PlayerMode.LYRICS -> LyricsPane(song, state, repository, isAuthenticated)
                PlayerMode.ARTWORK -> ArtworkPane(song, state, controller, isAuthenticated)
                PlayerMode.QUEUE -> QueuePane(state, controller)
            }
        }
    }
}

/**
 * Shows the song's lyric lines and scrolls to the line active at the current position. Untimed
 * lyrics get no active index, so they never scroll or highlight.
 */
@Composable
private fun LyricsPane(song: Song, state: PlaybackUiState, repository: CatalogRepository, isAuthenticated: Boolean) {
    // A failed load shows the same as a song without lyrics.
    val lyrics by produceState<Lyrics?>(null, song.slug) {
        // Fetches the whole song by slug and keeps only its lyrics. The producer reruns whenever
        // the slug changes.
        value = runCatching { repository.song(song.slug).lyrics }.getOrNull()
    }
    // Null lyrics and an empty line list both lead to the empty message below.
    val lines = lyrics?.lines.orEmpty()
    if (lines.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No lyrics for this song", color = LyricaMuted) }
        return
    }
    val isTimed = lyrics?.isTimed() == true
    // Positions are preview-relative while a signed-out preview of remote audio plays; lines follow the song's time.
    val previewStart = if (isAuthenticated || song.audioUrl.isLocalAudioUrl()) 0.0 else (song.previewStartSeconds ?: 0.0).coerceAtLeast(0.0)
    // The offset is added to both position and duration. For example, signed out on a remote song
    // with previewStartSeconds 30, a position of 12 500 ms looks up the line at 42.5 s. When
    // signed in or playing a local file the offset is 0, and a negative start is clamped to 0.
    val activeIndex = if (isTimed) lyrics?.activeLineIndex(state.positionMs / 1000.0 + previewStart, state.durationMs / 1000.0 + previewStart) else null
    val listState = rememberLazyListState()
    // The effect restarts on each new index, which cancels any scroll animation still running. A
    // null index leaves the list where it is.
    LaunchedEffect(activeIndex) { activeIndex?.let { listState.animateScrollToItem(it) } }
    val content = LyricsItemContent(lines, activeIndex, isTimed)
    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxSize()) {
        // count is lines.size, the same list the content, key and content type objects are built
        // from, so every index they receive is in range.
        items(
            count = lines.size,
            key = LyricsItemKey({ index, _ -> index }, lines),
            contentType = LyricsItemContentType(lines),
        ) { index -> content(this, index) }
    }
}

/**
 * Shows the cover, title, seek bar, time labels and transport buttons for the current song, plus a
 * sign-in prompt when signed out.
 */
@Composable
private fun ArtworkPane(song: Song, state: PlaybackUiState, controller: PlaybackController, isAuthenticated: Boolean) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Artwork(song, Modifier.fillMaxWidth().aspectRatio(1f), 20)
        Spacer(Modifier.height(20.dp))
        Text(song.title, color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text(song.artistName, color = LyricaMuted, style = MaterialTheme.typography.titleMedium)
        // The value is position over duration, and 0 while duration is 0. For example, 45 000 of
        // 180 000 ms gives 0.25. The slider's default range is 0 to 1, so seek receives a
        // fraction, not milliseconds.
        Slider(
            value = if (state.durationMs > 0) (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f,
            onValueChange = controller::seek,
        )
        Row(Modifier.fillMaxWidth()) {
            // Integer division drops partial seconds, so 59 999 ms is passed to formatTime as 59.
            // Both values are preview-relative, like the state they come from.
            Text(Song.formatTime(state.positionMs / 1000), color = LyricaMuted)
            Spacer(Modifier.weight(1f))
            Text(Song.formatTime(state.durationMs / 1000), color = LyricaMuted)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { controller.skip(-10) }) { Icon(Icons.Filled.Replay10, "Back 10 seconds", tint = Color.White) }
            // The handler objects are remembered per controller, so recompositions pass the same
            // onClick instance. These are the same handler types MiniPlayer uses, so both players'
            // buttons act alike.
            IconButton(onClick = remember(controller) { MiniPlayerPrevious(controller) }) { Icon(Icons.Filled.SkipPrevious, "Previous", tint = Color.White) }
            IconButton(onClick = remember(controller) { MiniPlayerPlayPause(controller) }, modifier = Modifier.size(64.dp)) {
                Icon(
                    if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (state.isPlaying) "Pause" else "Play",
                    tint = Color.White,
                    modifier = Modifier.size(48.dp),
                )
            }
            IconButton(onClick = remember(controller) { MiniPlayerNext(controller) }) { Icon(Icons.Filled.SkipNext, "Next", tint = Color.White) }
            IconButton(onClick = { controller.skip(10) }) { Icon(Icons.Filled.Forward10, "Forward 10 seconds", tint = Color.White) }
        }
        // Signed-out playback is a preview; the sign-in sheet unlocks whole songs.
        if (!isAuthenticated) {
            TextButton(onClick = { controller.requestAuthentication(true) }) { Text("Sign in for full songs", color = LyricaHello) }
        }
    }
}

/**
 * Shows the queue with shuffle and repeat toggles and a history clear. Any row can be tapped to
 * play it, but only entries after currentIndex can be dragged or removed.
 */
@Composable
private fun QueuePane(state: PlaybackUiState, controller: PlaybackController) {
    // -1 means no row is being dragged. A row is highlighted while its index equals this value.
    val draggedQueueIndex = remember { mutableIntStateOf(-1) }
    // Held above the list, so every row's handler reads and updates the same drag index and
    // distance.
    val dragDistance = remember { mutableFloatStateOf(0f) }
    // 48 dp converted to pixels for the current density, such as 144 px at density 3. It is passed
    // to every drag handler.
    val reorderThreshold = with(LocalDensity.current) { 48.dp.toPx() }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = remember(controller) { QueueToggleShuffle(controller) }) {
                Icon(Icons.Filled.Shuffle, "Shuffle", tint = if (state.shuffleModeEnabled) LyricaHello else LyricaMuted)
            }
            IconButton(onClick = remember(controller) { QueueToggleRepeatOne(controller) }) {
                // Repeat one and repeat all each light only for their own mode, so with
                // REPEAT_MODE_OFF neither is lit.
                Icon(Icons.Filled.RepeatOne, "Repeat one", tint = if (state.repeatMode == Player.REPEAT_MODE_ONE) LyricaHello else LyricaMuted)
            }
            IconButton(onClick = remember(controller) { QueueToggleRepeatAll(controller) }) {
                Icon(Icons.Filled.Repeat, "Repeat all", tint = if (state.repeatMode == Player.REPEAT_MODE_ALL) LyricaHello else LyricaMuted)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = remember(controller) { QueueClearHistory(controller) }) { Text("Clear history", color = LyricaMuted) }
        }
        // Rows are keyed by position, so a dragged row's handler outlives the moves it makes.
        LazyColumn(Modifier.fillMaxSize()) {
            itemsIndexed(state.queue) { index, entry ->
                val upcoming = index > state.currentIndex
                // The handler is rebuilt only when the row index, the current index or the queue
                // size changes. Otherwise it keeps the state snapshot it was created with.
                val dragHandler = remember(index, state.currentIndex, state.queue.size) {
                    QueueDragHandler(index, draggedQueueIndex, dragDistance, reorderThreshold, state, controller)
                }
                // pointerInput is attached only to upcoming rows and sits before clickable, so the
                // current row and past rows take taps but no drags.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (draggedQueueIndex.intValue == index) Color.White.copy(alpha = 0.08f) else Color.Transparent)
                        .then(if (upcoming) Modifier.pointerInput(Unit, dragHandler) else Modifier)
                        .clickable { controller.playQueueItem(index) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Artwork(entry.song, Modifier.size(44.dp), 6)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(
                            entry.song.title,
                            color = if (index == state.currentIndex) LyricaHello else Color.White,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(entry.song.artistName, color = LyricaMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Remove is offered only for upcoming entries, so the current song and earlier
                    // entries stay in place. The entry is removed by its position.
                    if (upcoming) {
                        IconButton(onClick = { controller.remove(index) }) {
                            Icon(Icons.Filled.Close, "Remove from queue", tint = LyricaMuted)
                        }
                    }
                }
            }
        }
    }
}
