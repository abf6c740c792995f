/*
 * Drives playback for the UI through a media3 MediaController bound to PlaybackService, and
 * mirrors player state into one PlaybackUiState flow. Each queue edit changes the controller's
 * media items and the state copy at the same indices, then saves the list to DataStore. Without
 * full access, configurePreview sets a start/end window for remote audio. A 250 ms clock pauses
 * playback at the end of that window and asks for sign-in, and displayed positions are shifted
 * into the window. An attached YouTubeMediaEngine can take over, and its callbacks then feed
 * position and playing state. With full access, a recommendation mix keeps the queue filled and
 * telemetry checkpoints are sent.
 */
package rw.lyrica.music.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.data.DownloadedSong
import rw.lyrica.music.data.PlaybackEvent
import rw.lyrica.music.data.PlaybackTelemetry
import rw.lyrica.music.data.RecommendationsRepository
import rw.lyrica.music.data.model.QueueEntry
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient
import rw.lyrica.music.ui.components.CatalogVideoSource
import rw.lyrica.music.ui.components.resolveCatalogVideoSource

/**
 * A Context delegate that gives one preferences DataStore per process; here it holds the
 * serialized queue under queueKey.
 */
private val Context.playbackStore: DataStore<Preferences> by preferencesDataStore(name = "lyrica_playback")

/**
 * Matches file: URIs in any case, such as those preferDownloadedAudio builds; null and remote URLs
 * give false.
 */
fun String?.isLocalAudioUrl(): Boolean = this?.startsWith("file:", ignoreCase = true) == true

/**
 * Maps a source position into the preview window. For example, source 45_000 with a 30_000..60_000
 * window gives 15_000. Positions before the start clamp to 0 and positions past the end clamp to
 * 30_000; with no end there is no upper bound.
 */
fun previewDisplayPosition(sourcePositionMs: Long, previewStartMs: Long, previewEndMs: Long?): Long =
    (sourcePositionMs - previewStartMs).coerceIn(0L, previewEndMs?.let { it - previewStartMs } ?: Long.MAX_VALUE)

/**
 * With a preview end, the shown duration is the window length (60_000 - 30_000 = 30_000), whatever
 * the source reports. Without one, the source duration is used and a negative unknown value
 * becomes 0.
 */
fun previewDisplayDuration(sourceDurationMs: Long, previewStartMs: Long, previewEndMs: Long?): Long =
    previewEndMs?.let { it - previewStartMs } ?: sourceDurationMs.coerceAtLeast(0L)

/**
 * Swaps in the downloaded copy, matched by song id, only when its audio file exists and is
 * non-empty. Artwork is taken locally only under the same check and otherwise keeps the remote
 * cover; every other case returns the song unchanged.
 */
fun Song.preferDownloadedAudio(records: List<DownloadedSong>): Song {
    val offline = records.firstOrNull { it.song.id == id } ?: return this
    val audioFile = File(offline.localAudioPath)
    if (!audioFile.isFile || audioFile.length() <= 0L) return this
    val artworkFile = offline.localArtworkPath?.let(::File)?.takeIf { it.isFile && it.length() > 0L }
    return copy(
        audioUrl = audioFile.toURI().toString(),
        coverUrl = artworkFile?.toURI()?.toString() ?: coverUrl,
    )
}

/**
 * Registers itself as a listener on its own MediaController, so onEvents sees every controller
 * change. Without downloads, recommendations or telemetry, this class skips file substitution,
 * mixes or checkpoints.
 */
class PlaybackController(
    private val context: Context,
    private val auth: AuthSession,
    internal val json: Json,
    internal val network: NetworkClient,
    internal val config: AppConfig,
    internal val downloads: DownloadRepository? = null,
    private val recommendations: RecommendationsRepository? = null,
    private val telemetry: PlaybackTelemetry? = null,
) : Player.Listener {
    /**
     * Null until the async connection in init succeeds. Player calls use ?. or return early, so
     * commands issued before then only change local state or are dropped.
     */
    internal var controller: MediaController? = null
    /**
     * A main-thread scope, matching the main executor used for the connection callback.
     * SupervisorJob keeps one failing child, such as a fetch, from cancelling the clock loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()
    /**
     * Chooses between full playback and the preview window, and gates telemetry. It is seeded from
     * AuthSession and later changed only by updateAuthenticationAccess.
     */
    private var hasFullAccess = auth.user.value != null || auth.isSignedIn
    internal val queueKey = stringPreferencesKey("queue")
    /**
     * Song ids already placed in the current mix. They are sent with each recommendations call and
     * used to drop repeats.
     */
    internal val mixUsedIds = linkedSetOf<String>()
    private var telemetrySessionId = UUID.randomUUID().toString()
    /**
     * Start, in seconds, of the listened range in the next checkpoint; it moves to the reported
     * position after each send.
     */
    private var telemetryRangeStart = 0.0
    /**
     * Wall-clock time of the last checkpoint. A value of 0 lets the next playing tick send at
     * once.
     */
    private var lastTelemetryAt = 0L
    /**
     * Songs whose play has already been reported past 30 s; cleared on each track change in
     * onEvents.
     */
    private val playedSongIds = mutableSetOf<String>()

    // Preview state
    private var previewStartMs: Long = 0L
    /**
     * Source position where playback must stop; null means no limit (full access or a local file).
     */
    private var previewEndMs: Long? = null
    /**
     * Set once the clock has paused at the window end, so togglePlayPause restarts the preview
     * instead of resuming.
     */
    private var pausedForPreviewBoundary = false
    /**
     * Limits the sign-in prompt to the first boundary hit per song; configurePreview resets it.
     */
    private var previewPromptShown = false
    /**
     * Seed of the active mix, or null when none runs. A fetch result is applied only while this
     * still equals its seed.
     */
    internal var mixSeedId: String? = null

    // YouTube engine state
    private var youtubeEngine: YouTubeMediaEngine? = null
    /**
     * When true, the engine rather than the controller receives commands, and engine callbacks
     * update state.
     */
    private var youtubeActive = false
    private var youtubeVideoId: String? = null
    /**
     * Raw engine position before the preview offset is removed; the clock compares it with
     * previewEndMs.
     */
    private var sourcePositionMs: Long = 0L

    /**
     * The connection is built asynchronously. restoreQueue and startClock run only after
     * controller is set, because setQueue returns early without it.
     */
    init {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            runCatching { future.get() }
                .onSuccess {
                    controller = it
                    it.addListener(this)
                    restoreQueue()
                    startClock()
                }
                .onFailure {
                    // A failed connection leaves controller null, so later player commands are
                    // ignored while the error shows.
                    _state.update { state -> state.copy(errorMessage = "Player could not start.") }
                }
        }, ContextCompat.getMainExecutor(context))
    }

    fun play(
        song: Song,
        recommendationId: String? = null,
        source: String = "catalog",
        openPlayer: Boolean = false,
    ) {
        // Downloaded audio is preferred. A song with no usable URL is rejected before the current
        // session is closed, so the playing track is left undisturbed.
        val playableSong = resolvePlayableSong(song)
        if (playableSong.audioUrl.isNullOrBlank()) {
            _state.update { it.copy(isPlaying = false, errorMessage = "R2 audio is unavailable for this song.") }
            return
        }
        // Closes the outgoing track's session as replaced before new session values are made for
        // this entry.
        finishTelemetry("replaced")
        val entry = QueueEntry(UUID.randomUUID().toString(), playableSong, recommendationId, source)
        telemetrySessionId = UUID.randomUUID().toString()
        telemetryRangeStart = 0.0
        lastTelemetryAt = 0L
        setQueue(listOf(entry), 0, playWhenReady = true)
        _state.update { it.copy(showExpanded = openPlayer) }
        // A mix starts only for full-access listeners with a recommendations repository, seeded by
        // this entry.
        if (hasFullAccess && recommendations != null) beginMix(entry)
    }

    fun playNext(song: Song, recommendationId: String? = null, source: String = "catalog") {
        // Any manual queue edit ends an active mix.
        disableMix()
        val playableSong = resolvePlayableSong(song)
        if (playableSong.audioUrl.isNullOrBlank()) {
            _state.update { it.copy(errorMessage = "R2 audio is unavailable for this song.") }
            return
        }
        val state = _state.value
        // Inserts right after the current track; with nothing current (-1) the position is 0, and
        // the cap keeps it valid for add.
        val insertAt = (state.currentIndex + 1).coerceAtLeast(0)
        val entry = QueueEntry(UUID.randomUUID().toString(), playableSong, recommendationId, source)
        val clampedInsertAt = insertAt.coerceAtMost(state.queue.size)
        // The controller and the state list get the same insert at the same index, so their
        // indices stay aligned.
        controller?.addMediaItem(clampedInsertAt, mediaItem(entry))
        val newQueue = state.queue.toMutableList()
        newQueue.add(clampedInsertAt, entry)
        _state.update { it.copy(queue = newQueue) }
        persist(newQueue)
    }

    fun addToQueue(song: Song, recommendationId: String? = null, source: String = "catalog") {
        disableMix()
        val playableSong = resolvePlayableSong(song)
        if (playableSong.audioUrl.isNullOrBlank()) {
            _state.update { it.copy(errorMessage = "R2 audio is unavailable for this song.") }
            return
        }
        val state = _state.value
        val entry = QueueEntry(UUID.randomUUID().toString(), playableSong, recommendationId, source)
        // With no current track, the queue is rebuilt through setQueue and starts playing at index
        // 0; otherwise the entry is appended.
        val shouldStart = state.current == null
        val newQueue = state.queue + entry
        if (shouldStart) {
            setQueue(newQueue, 0, playWhenReady = true)
        } else {
            controller?.addMediaItem(mediaItem(entry))
            _state.update { it.copy(queue = newQueue) }
            persist(newQueue)
        }
    }

    fun remove(index: Int) {
        val state = _state.value
        // An out-of-range index is ignored, and the playing entry cannot be removed.
        if (index !in state.queue.indices || index == state.currentIndex) return
        controller?.removeMediaItem(index)
        val newQueue = state.queue.toMutableList()
        newQueue.removeAt(index)
        _state.update {
            // Removing an entry before the current one shifts the current index down: current 3,
            // remove 1, giving current 2.
            it.copy(queue = newQueue, currentIndex = if (index < state.currentIndex) state.currentIndex - 1 else state.currentIndex)
        }
        persist(newQueue)
    }

    fun playQueueItem(index: Int) {
        val state = _state.value
        if (index !in state.queue.indices) return
        // Closes the session as skipped and starts a fresh one before jumping.
        finishTelemetry("skipped")
        resetTelemetrySession()
        controller?.apply {
            seekToDefaultPosition(index)
            play()
        }
    }

    fun moveQueueItem(fromIndex: Int, toIndex: Int) {
        val state = _state.value
        if (fromIndex !in state.queue.indices || toIndex !in state.queue.indices) return
        // Only entries after the current track move, and both ends must stay after it. With
        // current 2, moving 5 to 3 is allowed but 5 to 2 is not.
        if (fromIndex <= state.currentIndex || toIndex <= state.currentIndex || fromIndex == toIndex) return
        controller?.moveMediaItem(fromIndex, toIndex)
        val newQueue = state.queue.toMutableList()
        val item = newQueue.removeAt(fromIndex)
        newQueue.add(toIndex, item)
        _state.update { it.copy(queue = newQueue) }
        persist(newQueue)
    }

    fun togglePlayPause() {
        // After the clock paused at the window end, this restarts the preview from its start and
        // hides the prompt instead of resuming past the boundary.
        if (pausedForPreviewBoundary) {
            pausedForPreviewBoundary = false
            sourcePositionMs = previewStartMs
            _state.update { it.copy(showAuthentication = false, positionMs = 0L) }
            if (youtubeActive) {
                youtubeEngine?.seekTo(previewStartMs)
                youtubeEngine?.play()
            } else {
                controller?.seekTo(previewStartMs)
                controller?.play()
            }
            return
        }
        if (youtubeActive) {
            // The engine's playing flag exists only in state, so the toggle reads isPlaying there.
            if (_state.value.isPlaying) youtubeEngine?.pause() else youtubeEngine?.play()
            return
        }
        val player = controller ?: return
        if (player.isPlaying) player.pause() else player.play()
    }

    fun next() { finishTelemetry("next"); controller?.seekToNextMediaItem(); resetTelemetrySession() }
    fun previous() { controller?.seekToPreviousMediaItem() }
    fun skip(seconds: Long) {
        if (youtubeActive) {
            // State positions are relative to the window, so the target is clamped to the shown
            // duration and then shifted by previewStartMs. Example: start 30_000, shown 25_000 of
            // 30_000, skip 10 gives 30_000, so the seek goes to 60_000.
            val targetMs = (_state.value.positionMs + seconds * 1_000).coerceIn(0, _state.value.durationMs.coerceAtLeast(0))
            youtubeEngine?.seekTo(previewStartMs + targetMs)
            return
        }
        val player = controller ?: return
        val target = (_state.value.positionMs + seconds * 1_000).coerceIn(0, _state.value.durationMs.coerceAtLeast(0))
        player.seekTo(previewStartMs + target)
    }
    fun seek(fraction: Float) {
        if (youtubeActive) {
            // The fraction applies to the shown duration, so 0.5 of a 30_000 window starting at
            // 30_000 seeks to 45_000. Nothing happens while the duration is 0.
            val dur = _state.value.durationMs
            if (dur > 0) youtubeEngine?.seekTo(previewStartMs + (dur * fraction).toLong())
            return
        }
        val player = controller ?: return
        if (_state.value.durationMs > 0) {
            player.seekTo(previewStartMs + (_state.value.durationMs * fraction).toLong())
        }
    }
    fun setVolume(value: Float) {
        // Clamped to 0..1 before reaching either player.
        val v = value.coerceIn(0f, 1f)
        if (youtubeActive) {
            youtubeEngine?.setVolume(v)
            return
        }
        controller?.volume = v
    }
    fun showExpanded(show: Boolean) { _state.update { it.copy(showExpanded = show) } }
    fun requestAuthentication(show: Boolean) { _state.update { it.copy(showAuthentication = show) } }

    fun onAppBackgrounded() {
        // Full-access listeners and local files keep playing in the background and only close
        // their telemetry session; preview playback of remote audio is paused.
        if (hasFullAccess || _state.value.current?.song?.audioUrl.isLocalAudioUrl()) {
            finishTelemetry("backgrounded")
            return
        }
        if (youtubeActive) youtubeEngine?.pause() else controller?.pause()
    }

    fun updateAuthenticationAccess(signedIn: Boolean) {
        // Returns when access is unchanged, except a sign-in while the prompt is showing, which
        // still clears it.
        if (hasFullAccess == signedIn && !(signedIn && _state.value.showAuthentication)) return
        hasFullAccess = signedIn
        // Signing in lifts the window and resumes a track held at the boundary.
        if (signedIn) {
            previewStartMs = 0L
            previewEndMs = null
            _state.update { it.copy(showAuthentication = false) }
            if (pausedForPreviewBoundary) {
                if (youtubeActive) youtubeEngine?.play() else controller?.play()
            }
            pausedForPreviewBoundary = false
            return
        }
        pausedForPreviewBoundary = false
        // Signing out drops the mix flags and notice from state, then recomputes the window for
        // the current song.
        _state.update { it.copy(showAuthentication = false, notice = null, isMix = false, isMixLoading = false) }
        _state.value.current?.song?.let { configurePreview(it) }
        val player = controller
        val end = previewEndMs
        val start = ((_state.value.current?.song?.previewStartSeconds ?: 0.0) * 1_000).toLong().coerceAtLeast(0)
        if (youtubeActive) {
            // If playback is already past the new end, it is paused and returned to the preview
            // start.
            if (end != null && _state.value.positionMs >= end) {
                youtubeEngine?.pause()
                youtubeEngine?.seekTo(start)
            }
            return
        }
        if (player != null && end != null && player.currentPosition >= end) {
            player.pause()
            player.seekTo(start)
        }
    }

    fun clearHistory() {
        _state.update { it.copy(history = emptyList()) }
    }

    /**
     * Repeat and shuffle modes and history are kept in state; current track, queue, index and
     * positions are reset.
     */
    fun stop() {
        finishTelemetry("stopped")
        disableMix()
        youtubeEngine?.pause()
        youtubeActive = false
        youtubeVideoId = null
        controller?.stop()
        controller?.clearMediaItems()
        _state.update {
            it.copy(
                current = null,
                queue = emptyList(),
                currentIndex = -1,
                isPlaying = false,
                isBuffering = false,
                positionMs = 0L,
                durationMs = 0L,
                showExpanded = false,
            )
        }
        persist(emptyList())
    }
    fun toggleShuffle() { controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled } }
    /**
     * Changing repeat mode ends an active mix, here and in toggleRepeatAll.
     */
    fun toggleRepeatOne() { disableMix(); controller?.let { it.repeatMode = if (it.repeatMode == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE } }
    fun toggleRepeatAll() { disableMix(); controller?.let { it.repeatMode = if (it.repeatMode == Player.REPEAT_MODE_ALL) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ALL } }

    private fun setQueue(entries: List<QueueEntry>, index: Int, playWhenReady: Boolean) {
        // Without a connected controller nothing changes, including state and the saved queue.
        val player = controller ?: return
        if (entries.isEmpty()) {
            player.clearMediaItems()
            // An empty list resets all state to defaults, history included.
            _state.value = PlaybackUiState()
            persist(entries)
            return
        }
        // Entries are resolved to downloaded audio again and those without a URL are dropped, so
        // the stored queue can be shorter than the input.
        val playableEntries = entries
            .map { it.copy(song = resolvePlayableSong(it.song)) }
            .filter { !it.song.audioUrl.isNullOrBlank() }
        // Keeps the requested index inside the filtered list; for example, index 3 with two
        // playable entries becomes 1.
        val safeIndex = index.coerceIn(playableEntries.indices)
        // Runs before setMediaItems, which starts the new item at the preview start: a
        // MediaController drops a seek until the new item is prepared.
        configurePreview(playableEntries[safeIndex].song)
        player.setMediaItems(playableEntries.map(::mediaItem), safeIndex, previewStartMs)
        player.prepare()
        if (playWhenReady) player.play()
        _state.update { it.copy(current = playableEntries[safeIndex], queue = playableEntries, currentIndex = safeIndex) }
        // Adds the start track to history and plays again when requested.
        handleTrackChange(safeIndex, playWhenReady)
        persist(playableEntries)
    }

    /**
     * Uses the repository's current download list, or none when there is no repository.
     */
    internal fun resolvePlayableSong(song: Song): Song =
        song.preferDownloadedAudio(downloads?.state?.value?.downloads.orEmpty())

    /**
     * The media id is the entry's own UUID, so the same song queued twice stays distinct, and the
     * full entry is stored as JSON under the entry extra. A missing audio URL throws here, so
     * callers filter first.
     */
    internal fun mediaItem(entry: QueueEntry): MediaItem {
        val song = entry.song
        return MediaItem.Builder()
            .setMediaId(entry.id)
            .setUri(song.audioUrl ?: error("R2 audio is required for playback"))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(song.title)
                    .setArtist(song.artistName)
                    .setArtworkUri(song.coverUrl?.let(Uri::parse))
                    .setExtras(Bundle().apply { putString("entry", json.encodeToString(QueueEntry.serializer(), entry)) })
                    .build(),
            ).build()
    }

    // ── YouTube engine integration ──

    fun attachYouTubeEngine(engine: YouTubeMediaEngine) {
        youtubeEngine = engine
        // Routes engine callbacks to the private handlers below, each of which ignores events
        // while youtubeActive is false.
        engine.listener = object : YouTubeMediaEngine.Listener {
            override fun onTimeUpdate(positionMs: Long, durationMs: Long) { this@PlaybackController.onEngineTimeUpdate(positionMs, durationMs) }
            override fun onPlayingChanged(isPlaying: Boolean) { this@PlaybackController.onEnginePlayingChanged(isPlaying) }
            override fun onBufferingChanged(isBuffering: Boolean) { this@PlaybackController.onEngineBufferingChanged(isBuffering) }
            override fun onEnded() { this@PlaybackController.onEngineEnded() }
            override fun onError(code: Int, message: String?) { this@PlaybackController.onEngineError(code, message) }
            override fun onReady() {}
        }
        // If the current song is YouTube-hosted, activate immediately
        val currentIdx = _state.value.currentIndex
        val entry = _state.value.queue.getOrNull(currentIdx) ?: return
        if (entry.song.audioUrl.isLocalAudioUrl() || !entry.song.audioUrl.isNullOrBlank()) return // R2 audio: ExoPlayer handles it
        // Activation needs a lyrics video URL that resolves to a YouTube source; otherwise the
        // engine stays idle.
        val source = resolveCatalogVideoSource(entry.song.lyricsVideoUrl ?: "")
        if (source is CatalogVideoSource.YouTube) {
            youtubeActive = true
            youtubeVideoId = source.videoID
            val startSec = entry.song.previewStartSeconds ?: 0.0
            val startMs = (startSec * 1_000).toLong().coerceAtLeast(0)
            // Loads at the preview start and autoplays only if state says playback is on.
            engine.load(source.videoID, startMs, _state.value.isPlaying)
        }
    }

    fun detachYouTubeEngine() {
        youtubeActive = false
        youtubeVideoId = null
        // Clears any buffering flag the engine set, since engine callbacks stop arriving after
        // detach.
        _state.update { it.copy(isBuffering = false) }
        youtubeEngine?.listener = null
        youtubeEngine = null
    }

    private fun handleTrackChange(newIndex: Int, playWhenReady: Boolean) {
        val entry = _state.value.queue.getOrNull(newIndex) ?: return
        // History is newest first, without duplicates, capped at 30: history [A, B, C] with entry
        // B gives [B, A, C].
        _state.update { state -> state.copy(history = (listOf(entry.song) + state.history.filterNot { it.id == entry.song.id }).take(30)) }
        val player = controller ?: return

        // The queue only holds R2 audio, so hand playback back to ExoPlayer
        if (youtubeActive) {
            youtubeActive = false
            youtubeVideoId = null
            youtubeEngine?.pause()
        }
        if (playWhenReady) player.play()
    }

    private fun onEngineTimeUpdate(positionMs: Long, durationMs: Long) {
        if (!youtubeActive) return
        // Keeps the raw position for the clock's boundary check, then publishes window-relative
        // values.
        sourcePositionMs = positionMs.coerceAtLeast(0)
        val displayPos = displayPosition(sourcePositionMs)
        val displayDur = displayDuration(durationMs)
        _state.update { it.copy(positionMs = displayPos, durationMs = displayDur) }
    }

    private fun onEnginePlayingChanged(isPlaying: Boolean) {
        if (!youtubeActive) return
        _state.update { it.copy(isPlaying = isPlaying, isBuffering = false) }
    }

    private fun onEngineBufferingChanged(isBuffering: Boolean) {
        if (!youtubeActive) return
        _state.update { it.copy(isBuffering = isBuffering) }
    }

    private fun onEngineEnded() {
        if (!youtubeActive) return
        finishTelemetry("completed")
        // Repeat-one reloads the same video from 0 and plays it; any other mode advances the
        // controller's queue.
        when (_state.value.repeatMode) {
            Player.REPEAT_MODE_ONE -> youtubeVideoId?.let { youtubeEngine?.load(it, 0L, true) }
            else -> controller?.seekToNextMediaItem()
        }
    }

    private fun onEngineError(code: Int, message: String?) {
        if (!youtubeActive) return
        youtubeEngine?.pause()
        _state.update { it.copy(isPlaying = false, isBuffering = false, errorMessage = "YouTube playback failed (error $code).") }
    }

    // ── Preview boundary helpers ──

    private fun configurePreview(song: Song) {
        // Only remote audio without full access gets a window, defaulting to start 0 and 30 s with
        // at least 1 s. For example, start 12.5 s with no duration gives 12_500..42_500.
        if (!hasFullAccess && !song.audioUrl.isLocalAudioUrl()) {
            val start = ((song.previewStartSeconds ?: 0.0) * 1_000).toLong().coerceAtLeast(0)
            val duration = ((song.previewDurationSeconds ?: 30.0) * 1_000).toLong().coerceAtLeast(1_000)
            previewStartMs = start
            previewEndMs = start + duration
            sourcePositionMs = start
            pausedForPreviewBoundary = false
            previewPromptShown = false
            controller?.seekTo(start)
        } else {
            // Full access or a local file: no window, and the boundary flags are cleared.
            previewStartMs = 0L
            previewEndMs = null
            pausedForPreviewBoundary = false
            previewPromptShown = false
        }
    }

    private fun displayPosition(positionMs: Long): Long =
        previewDisplayPosition(positionMs, previewStartMs, previewEndMs)

    private fun displayDuration(sourceDurationMs: Long): Long =
        previewDisplayDuration(sourceDurationMs, previewStartMs, previewEndMs)

    override fun onEvents(player: Player, events: Player.Events) {
        val index = player.currentMediaItemIndex
        val entry = _state.value.queue.getOrNull(index)
        // A track change is found by comparing the entry at the controller's index with the
        // current id. The outgoing session ends as completed if the player reached its end,
        // otherwise as next.
        if (entry != null && entry.id != _state.value.current?.id) {
            finishTelemetry(if (player.playbackState == Player.STATE_ENDED) "completed" else "next")
            resetTelemetrySession()
            configurePreview(entry.song)
            playedSongIds.clear()
            handleTrackChange(index, playWhenReady = true)
        }
        // While the engine plays, position, duration and playing state come from its callbacks, so
        // only the index and modes are copied here.
        if (youtubeActive) {
            _state.update {
                it.copy(
                    current = entry,
                    currentIndex = index,
                    shuffleModeEnabled = player.shuffleModeEnabled,
                    repeatMode = player.repeatMode,
                )
            }
        } else {
            _state.update {
                it.copy(
                    current = entry,
                    currentIndex = index,
                    isPlaying = player.isPlaying,
                    isBuffering = player.playbackState == Player.STATE_BUFFERING,
                    positionMs = displayPosition(player.currentPosition.coerceAtLeast(0)),
                    durationMs = displayDuration(player.duration),
                    shuffleModeEnabled = player.shuffleModeEnabled,
                    repeatMode = player.repeatMode,
                )
            }
        }
    }

    /**
     * Polls every 250 ms for the scope's lifetime. It handles the work that has no player event:
     * the preview boundary, mix top-up, telemetry and play counting.
     */
    private fun startClock() = scope.launch {
        while (isActive) {
            delay(250)
            if (youtubeActive) {
                // YouTube preview boundary enforcement
                val end = previewEndMs
                // Fires once per boundary hit and pins the shown position to the window length, so
                // the bar reads full.
                if (end != null && sourcePositionMs >= end && !pausedForPreviewBoundary) {
                    pausedForPreviewBoundary = true
                    val shouldPrompt = !previewPromptShown
                    previewPromptShown = true
                    youtubeEngine?.pause()
                    _state.update { it.copy(isPlaying = false, positionMs = displayDuration(it.durationMs), showAuthentication = shouldPrompt) }
                }
                // Replenish mix for YouTube songs too
                if (_state.value.isMix && _state.value.queue.size - _state.value.currentIndex - 1 <= 5) replenishMix()
                // Telemetry
                if (hasFullAccess && _state.value.isPlaying && System.currentTimeMillis() - lastTelemetryAt >= 10_000) {
                    sendTelemetry()
                }
                // Record playback for YouTube songs
                val entry = _state.value.current
                val song = entry?.song
                val playing = _state.value.isPlaying
                val pos = _state.value.positionMs
                val dur = _state.value.durationMs
                // Counts a play once per song after 30 s of shown position; the report runs on IO
                // with the values captured at this tick.
                if (song != null && playing && pos >= 30_000 && song.id !in playedSongIds) {
                    playedSongIds.add(song.id)
                    scope.launch(Dispatchers.IO) {
                        recordPlayback(song, pos, dur)
                    }
                }
            } else {
                // listOfNotNull runs the block only when the controller is connected.
                listOfNotNull(controller)
                .forEach { player ->
                    val end = previewEndMs
                    if (end != null && player.currentPosition >= end && !pausedForPreviewBoundary) {
                        pausedForPreviewBoundary = true
                        val shouldPrompt = !previewPromptShown
                        previewPromptShown = true
                        player.pause()
                        // Seeking to the end holds the player at the boundary after it overshoots
                        // between ticks.
                        player.seekTo(end)
                        _state.update { it.copy(showAuthentication = shouldPrompt) }
                    }
                    _state.update {
                        it.copy(
                            isPlaying = player.isPlaying,
                            positionMs = displayPosition(player.currentPosition.coerceAtLeast(0)),
                            durationMs = displayDuration(player.duration),
                        )
                    }
                    // Tops up the mix when five or fewer entries remain after the current one; for
                    // example, queue 10 with current 4 leaves 5. replenishMix skips while a fetch
                    // is loading.
                    if (_state.value.isMix && _state.value.queue.size - _state.value.currentIndex - 1 <= 5) replenishMix()
                    // Sends a checkpoint at most every 10 s while playing, and only with full
                    // access.
                    if (hasFullAccess && player.isPlaying && System.currentTimeMillis() - lastTelemetryAt >= 10_000L) sendTelemetry()
                    val entry = _state.value.current
                    val song = entry?.song
                    if (song != null && player.isPlaying && player.currentPosition >= 30_000 && song.id !in playedSongIds) {
                        playedSongIds.add(song.id)
                        // On the main scope; position and duration are read from the controller
                        // when the coroutine runs, not at this tick.
                        scope.launch {
                            recordControllerPlayback(song, player)
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the seed as used so it is not recommended back; force passes the loading guard that
     * this update just set.
     */
    private fun beginMix(seed: QueueEntry) {
        mixSeedId = seed.song.id
        mixUsedIds.clear(); mixUsedIds.add(seed.song.id)
        _state.update { it.copy(isMix = true, isMixLoading = true, notice = null) }
        replenishMix(force = true)
    }

    private fun replenishMix(force: Boolean = false) {
        val repository = recommendations ?: return
        val state = _state.value
        // Skips when no mix runs or a fetch is already in flight, unless forced.
        if (!state.isMix || (state.isMixLoading && !force)) return
        val seedId = mixSeedId ?: return
        // Recommendations are requested relative to the playing song, or the seed when nothing is
        // current.
        val contextId = state.current?.song?.id ?: seedId
        _state.update { it.copy(isMixLoading = true) }
        scope.launch {
            // Receives the snapshot taken before isMixLoading was set, so its mix id and history
            // are those of this moment.
            fetchMixRecommendations(repository, state, seedId, contextId)
        }
    }

    private fun disableMix() {
        // Clearing the seed makes any fetch still in flight discard its result.
        mixSeedId = null
        mixUsedIds.clear()
        _state.update { it.copy(isMix = false, isMixLoading = false, notice = null) }
    }

    private fun resetTelemetrySession() {
        telemetrySessionId = UUID.randomUUID().toString()
        // The new range starts at the controller's position in seconds, and a zero send time lets
        // the next tick report at once.
        telemetryRangeStart = controller?.currentPosition?.div(1_000.0) ?: 0.0
        lastTelemetryAt = 0L
    }

    private fun sendTelemetry(terminalReason: String? = null) {
        // Runs only with full access, where no window is set, so shown positions equal source
        // positions.
        if (!hasFullAccess) return
        val entry = _state.value.current ?: return
        val position = _state.value.positionMs / 1_000.0
        // Reports the range since the last checkpoint in seconds, capped so a backward seek gives
        // an empty range. Start 40.0 with position 50.0 sends [40.0, 50.0], and the start then
        // becomes 50.0.
        val start = telemetryRangeStart.coerceAtMost(position)
        telemetryRangeStart = position
        lastTelemetryAt = System.currentTimeMillis()
        scope.launch(Dispatchers.IO) {
            // Failures of the checkpoint call are caught and dropped.
            runCatching {
                telemetry?.checkpoint(
                    PlaybackEvent(
                        UUID.randomUUID().toString(),
                        if (terminalReason == "completed") "complete" else "playback_checkpoint",
                        entry.song.id,
                        telemetrySessionId,
                        position,
                        _state.value.durationMs / 1_000.0,
                        listOf(listOf(start, position)),
                        entry.source,
                        entry.recommendationId,
                        terminalReason,
                    ),
                )
            }
        }
    }

    private fun finishTelemetry(reason: String) {
        if (_state.value.current != null) {
            sendTelemetry(reason)
        }
    }

    /**
     * Each call launches its own DataStore edit and returns before the queue is stored.
     */
    internal fun persist(entries: List<QueueEntry>) = scope.launch {
        context.playbackStore.edit { prefs -> writeQueue(entries, prefs) }
    }

    /**
     * Reads the saved queue once after connection. Undecodable data counts as empty, and a
     * restored queue loads at its first entry without playing.
     */
    private fun restoreQueue() = scope.launch {
        val prefs = context.playbackStore.data.first()
        val stored = prefs[queueKey] ?: return@launch
        val entries = runCatching {
            json.decodeFromString(ListSerializer(QueueEntry.serializer()), stored)
        }.getOrNull().orEmpty()
        if (entries.isNotEmpty()) setQueue(entries, 0, playWhenReady = false)
    }
}
