/*
 * Drives the app's PlaybackController both directly and through MainActivity's Compose UI,
 * checking its state against the media controller and the stub server's logged requests. until()
 * is the only wait: it advances virtual time in 50 ms steps and lays out the captured root until a
 * condition holds. withApp launches the activity and captures root, so text, tap, desc,
 * miniPlayer, activeLyric and drag work only inside its block. download() fakes a validated
 * network and an audio track so the app's download worker can finish.
 */
package rw.lyrica.music.playback

import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import rw.lyrica.music.LyricaApplication
import rw.lyrica.music.MainActivity
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe

/**
 * Playback through the real PlaybackController, PlaybackService (ExoPlayer behind a MediaSession)
 * and the stub backend's silent MP3s. Robolectric offers no MP3 decoder, so ExoPlayer plays on its
 * standalone clock, which follows Robolectric's virtual time: idling N ms plays N ms.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app get() = ApplicationProvider.getApplicationContext<LyricaApplication>()
    private val pc get() = app.container.playback
    private val st get() = pc.state.value
    private val server get() = Backend.server
    /**
     * Set only by withApp; until checks that it is initialized before laying out, so tests without
     * the UI run without it.
     */
    private lateinit var root: ViewRootForTest

    @Before fun connect() {
        server.reset()
        until { pc.controller != null }
    }

    /** Idles the main looper (and the virtual clock) until [done]; returns the time that took. */
    private fun until(maxMs: Long = 10_000, done: () -> Boolean): Long {
        var t = 0L
        while (!done()) {
            // Checked before each step, so with the default 10,000 ms the loop allows 200 idles of
            // 50 ms before failing.
            assertTrue("timed out after $t ms", t < maxMs)
            ComposeProbe.idle(50)
            // A short real sleep gives threads that don't follow virtual time a chance to run
            // between idles.
            Thread.sleep(2)
            t += 50
            // Robolectric draws nothing, so Compose's layout of invalidated content is run here.
            if (::root.isInitialized) root.measureAndLayoutForTest()
        }
        return t
    }

    private fun song(slug: String) = runBlocking { app.container.catalogRepository.song(slug).song }
    private fun ids() = st.queue.map { it.song.id }
    private fun posts(path: String) = server.requests.count { it.startsWith("POST $path") }

    /** Downloads through the app's worker; the host supplies the network and the track its check reads. */
    private fun download(slug: String): Song {
        // The active network is marked as having internet and as validated, for the download's
        // network check.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(net, caps)
        val s = song(slug)
        // The partial file of the download under offline and the song's id; a track registered for
        // this path lets the check read one audio/mpeg track at 44.1 kHz mono with no data.
        val part = File(app.filesDir, "offline/${s.id}/audio.mp3.part").absolutePath
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(part), MediaFormat.createAudioFormat("audio/mpeg", 44_100, 1), ByteArray(0))
        app.container.downloads.download(s)
        until(60_000) {
            // Network callbacks are re-delivered on every poll, so a callback registered after the
            // download began still sees the network.
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net); it.onCapabilitiesChanged(net, caps) }
            Thread.sleep(20) // the worker runs in real time
            // Done once the downloads state lists the song; up to 60,000 ms of virtual time are
            // allowed.
            app.container.downloads.state.value.downloads.any { it.song.id == s.id }
        }
        return s
    }

    private fun withApp(signedIn: Boolean = false, block: (ActivityScenario<MainActivity>) -> Unit) =
        // ComposeProbe.idle pauses the Choreographer, which a launching activity needs running.
        ShadowChoreographer.setPaused(false).let { ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { root = ComposeProbe.root(it) }
            until { text("Home") != null }
            if (signedIn) {
                Backend.signIn()
                // Gives the app a second of virtual time to react to the sign-in before the block
                // runs.
                ComposeProbe.idle(1_000)
            }
            block(scenario)
        } }

    private fun text(t: String) = ComposeProbe.byText(root, t)
    /** Clicks the clickable node showing [t] once it shows. */
    private fun tap(t: String) {
        var n: SemanticsNode? = null
        // Re-searched on every poll for a clickable node whose texts include t, for up to 30,000
        // ms; the node is kept in a var because the lambda assigns it.
        until(30_000) { n = ComposeProbe.all(root).firstOrNull { SemanticsActions.OnClick in it.config && t in ComposeProbe.texts(it) }; n != null }
        ComposeProbe.click(n!!)
    }
    /**
     * Content descriptions as a list, empty when unset, so in checks whole descriptions, not
     * substrings.
     */
    private fun SemanticsNode.desc() = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    private fun desc(d: String) = ComposeProbe.all(root).firstOrNull { d in it.desc() }
    /**
     * Found by shape: a node with text whose direct children are described Next and Previous; null
     * while nothing is playing.
     */
    private fun miniPlayer() = ComposeProbe.all(root).firstOrNull { n ->
        ComposeProbe.texts(n).isNotEmpty() && n.children.any { "Next" in it.desc() } && n.children.any { "Previous" in it.desc() }
    }
    private fun miniTexts() = miniPlayer()?.let(ComposeProbe::texts).orEmpty()

    /** The lyric line drawn at full opacity. */
    private fun activeLyric(lines: List<String>) = lines.firstOrNull { line ->
        val layouts = mutableListOf<TextLayoutResult>()
        // The action appends the text's layout to the list; only a style colour with alpha exactly
        // 1 counts as active, and null is returned if none of the given lines is.
        text(line)?.config?.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts)
        layouts.firstOrNull()?.layoutInput?.style?.color?.alpha == 1f
    }

    /** Long-presses [node], then drags it by [dy] pixels. */
    private fun drag(node: SemanticsNode, dy: Float) {
        val at = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) =
            root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, y, 0))
        send(MotionEvent.ACTION_DOWN, at.y)
        // Compose times the long press with a real-time delay, started on the main looper.
        ComposeProbe.idle(100)
        Thread.sleep(600)
        ComposeProbe.idle(100)
        // Ten moves of a tenth each, so a dy of -80 moves 8 px per step to 80 px up, each followed
        // by 50 ms of idling.
        for (i in 1..10) {
            send(MotionEvent.ACTION_MOVE, at.y + dy * i / 10)
            ComposeProbe.idle(50)
        }
        send(MotionEvent.ACTION_UP, at.y + dy)
        ComposeProbe.idle(300)
    }

    @Test fun playsASongThroughThePlaybackService() {
        val amahoro = song("amahoro")
        // One song, so the queue is just s2 at index 0, and the media item's URI is the song's own
        // audio URL.
        pc.play(amahoro)
        until { st.isPlaying }
        assertEquals(listOf("s2"), ids())
        assertEquals(0, st.currentIndex)
        assertEquals(amahoro.audioUrl, pc.controller!!.currentMediaItem?.localConfiguration?.uri?.toString())
        assertTrue(server.requests.any { it.startsWith("GET /media/audio/amahoro.mp3") })
        val from = st.positionMs
        until { st.positionMs >= from + 1_000 }
    }

    @Test fun aSongMadeCurrentByPlayEntersTheHistory() {
        // Urukundo is played twice but appears once in the history.
        listOf("urukundo", "amahoro", "urukundo").forEach { pc.play(song(it)) }
        until { st.isPlaying }
        assertEquals(listOf("s1", "s2"), st.history.map { it.id })
    }

    @Test fun editsTheQueueInStepWithTheService() {
        pc.play(song("urukundo"))
        pc.playNext(song("amahoro"))
        pc.addToQueue(song("imana-ishimwe"))
        pc.addToQueue(song("kigali-nights"))
        until { st.isPlaying }
        assertEquals(listOf("s1", "s2", "s3", "s4"), ids())
        // Trace: s1 s2 s3 s4; moving 3 to 1 gives s1 s4 s2 s3; the move and the removal touching
        // index 0 change nothing; removing index 3 leaves s1 s4 s2.
        pc.moveQueueItem(3, 1)
        pc.moveQueueItem(0, 2) // the current item stays first
        pc.remove(0) // and cannot be removed
        pc.remove(3)
        assertEquals(listOf("s1", "s4", "s2"), ids())
        val player = pc.controller!!
        // The state's queue changes first; the player's media items catch up, compared by media
        // id.
        until { (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId } == st.queue.map { it.id } }
        // Playing index 2 makes s2 current, previous goes back to s4 and next returns to s2.
        pc.playQueueItem(2)
        until { st.current?.song?.id == "s2" && st.currentIndex == 2 }
        pc.previous()
        until { st.current?.song?.id == "s4" }
        pc.next()
        until { st.current?.song?.id == "s2" }
        pc.toggleShuffle()
        pc.toggleRepeatOne()
        until { st.shuffleModeEnabled && st.repeatMode == Player.REPEAT_MODE_ONE }
        pc.toggleRepeatAll()
        until { st.repeatMode == Player.REPEAT_MODE_ALL }
    }

    @Test fun restoresTheStoredQueuePausedAtItsFirstItem() {
        pc.play(song("urukundo"))
        pc.addToQueue(song("amahoro"))
        pc.playQueueItem(1)
        until { st.currentIndex == 1 && st.isPlaying }
        // The next start: this controller is gone and the player is fresh, so paused.
        pc.togglePlayPause()
        until { !st.isPlaying }
        // The queue store writes in real time.
        repeat(10) { ComposeProbe.idle(50); Thread.sleep(20) }
        pc.controller!!.release()
        // Built from the same container dependencies, the new controller reads the queue the old
        // one stored.
        val next = with(app.container) { PlaybackController(app, authSession, network.json, network, config) }
        until { next.state.value.queue.size == 2 }
        ComposeProbe.idle(1_000)
        // Although s2 was current when the first controller paused, the restore starts paused at
        // index 0.
        with(next.state.value) {
            assertEquals(listOf("s1", "s2"), queue.map { it.song.id })
            assertEquals("s1", current?.song?.id)
            assertEquals(0, currentIndex)
            assertFalse(isPlaying)
        }
    }

    @Test fun signedOutPreviewStopsAtItsEndAndResumesAfterSignIn() = withApp {
        // Urukundo previews 15 s from 5 s.
        pc.play(song("urukundo"))
        until { st.isPlaying }
        // Playback starts at the preview's start, 5 s, not at zero.
        assertTrue(pc.controller!!.currentPosition in 5_000..6_000)
        until(16_000) { st.showAuthentication }
        assertFalse(st.isPlaying)
        // State counts within the preview, so its end reads 15,000 ms while the player is at 5,000
        // + 15,000 = 20,000 ms.
        assertEquals(15_000L, st.positionMs)
        assertEquals(20_000L, pc.controller!!.currentPosition)
        assertEquals(0, posts("/api/personalization/playback"))
        Backend.signIn()
        until { st.isPlaying && !st.showAuthentication }
        until { pc.controller!!.currentPosition > 21_000 }
    }

    @Test fun aStationSongPreviewsItsOwnWindowWithLyricsAndPositionInTheSongsTime() = withApp {
        val urukundo = runBlocking { app.container.stationsRepository.stationSongs("kigali-hits").songs.first { it.id == "s1" }.toSong() }
        pc.play(urukundo, openPlayer = true)
        until { st.isPlaying }
        // Its own window, 5-20 s; paused while the lyrics load.
        assertTrue(pc.controller!!.currentPosition in 5_000..6_000)
        pc.togglePlayPause()
        ComposeProbe.click(text("Lyrics")!!)
        val lines = listOf("Urukundo rwawe", "Ruranyuze cyane")
        until { text(lines[0]) != null }
        pc.togglePlayPause()
        // positionMs is preview time here, so 2,500 ms means 5 + 2.5 = 7.5 s into the song.
        until { st.positionMs >= 2_500 && activeLyric(lines) != null }
        // Song time 7.5 s: the 6-11 s line.
        assertEquals(lines[1], activeLyric(lines))
        // Signed in mid-preview, positions are the song's own time.
        Backend.signIn()
        until { pc.controller!!.currentPosition - st.positionMs < 1_000 }
    }

    @Test fun backgroundingPausesOnlyARemotePreview() = withApp { scenario ->
        pc.play(song("amahoro"))
        until { st.isPlaying }
        // Moving to CREATED backgrounds the activity, and the signed-out preview pauses.
        scenario.moveToState(Lifecycle.State.CREATED)
        until { !st.isPlaying }
        scenario.moveToState(Lifecycle.State.RESUMED)
        Backend.signIn()
        ComposeProbe.idle(1_000)
        pc.togglePlayPause()
        until { st.isPlaying }
        scenario.moveToState(Lifecycle.State.CREATED)
        ComposeProbe.idle(1_000)
        // Signed in, the same song keeps playing a second after backgrounding.
        assertTrue(st.isPlaying)
    }

    @Test fun signedInPlayStartsAMixRefilledWithoutRepeats() = withApp(signedIn = true) {
        pc.play(song("urukundo"))
        // Rwanda mode holds six songs: the seed and five fresh ones, then the refill starts a new cycle.
        until { st.isMix && !st.isMixLoading && st.queue.size > 6 }
        val ids = ids()
        // 11 = the 6 songs of the first cycle plus 5 from the refill; each cycle is free of
        // repeats and the seed s1 never comes back.
        assertEquals(11, ids.size)
        assertEquals(6, ids.take(6).distinct().size)
        assertEquals(5, ids.drop(6).distinct().size)
        assertFalse("s1" in ids.drop(1))
        assertNotNull(st.mixId)
        // Two mix requests: the first fill and the refill.
        assertEquals(2, posts("/v1/mix"))
    }

    @Test fun signedInPlayStationQueuesExactlyTheStationsSongs() = withApp(signedIn = true) {
        // Taps through the UI: the Stations tab, the Kigali Hits station, then its Play Station
        // button.
        listOf("Stations", "Kigali Hits", "Play Station").forEach(::tap)
        // The mix play() began is answered after the rest are queued, which ends it.
        until { posts("/v1/mix") == 1 }
        // Real-time waits let the late mix answer arrive; the queue must still be exactly the
        // station's four songs in this order.
        repeat(20) { ComposeProbe.idle(50); Thread.sleep(50) }
        assertEquals(listOf("s4", "s1", "s2", "s6"), ids())
    }

    @Test fun signedInPlaybackSendsTelemetryCheckpoints() = withApp(signedIn = true) {
        val telemetry = "/api/personalization/playback"
        pc.play(song("urukundo"))
        until { st.isPlaying && posts(telemetry) >= 1 }
        ComposeProbe.idle(1_000)
        val sent = posts(telemetry)
        pc.next()
        until { posts(telemetry) > sent }
    }

    @Test fun countsAPlayAfter30SecondsOnTheServerOrLocallyWhenThePostFails() {
        val urukundo = download("urukundo")
        fun pending() = app.container.downloads.state.value.downloads.first { it.song.id == "s1" }.pendingPlays
        pc.play(urukundo)
        // The same song is queued twice so next() starts a second play of it.
        pc.addToQueue(urukundo)
        until { st.isPlaying }
        assertTrue(st.current!!.song.audioUrl!!.startsWith("file:"))
        // 29,000 ms of virtual play, just under 30 s, so no play has been posted yet.
        ComposeProbe.idle(29_000)
        assertEquals(0, posts("/api/analytics/play"))
        // The post itself goes out in real time.
        until(9_000) { Thread.sleep(10); posts("/api/analytics/play") == 1 }
        assertEquals(0, pending())
        server.failAll = true
        pc.next()
        // With every server call failing, the second play is counted locally as one pending play.
        until(32_000) { pending() == 1 }
    }

    @Test fun miniPlayerShowsTheCurrentSongAndDrivesTransport() = withApp {
        assertNull(miniPlayer())
        pc.play(song("amahoro"))
        pc.addToQueue(song("kigali-nights"))
        until { desc("Pause") != null && "Amahoro" in miniTexts() }
        assertTrue(st.isPlaying && st.current!!.song.artistName in miniTexts())
        ComposeProbe.click(desc("Pause")!!)
        // The Pause description changes to Play once the state reports paused.
        until { !st.isPlaying && desc("Play") != null }
        ComposeProbe.click(desc("Next")!!)
        until { "Kigali Nights" in miniTexts() }
        ComposeProbe.click(desc("Previous")!!)
        until { "Amahoro" in miniTexts() }
    }

    @Test fun expandedPlayerFollowsTheLyricsAndReordersTheQueue() = withApp {
        pc.play(song("urukundo"))
        listOf("amahoro", "ijuru").forEach { pc.addToQueue(song(it)) }
        until { st.isPlaying }
        ComposeProbe.click(miniPlayer()!!)
        // It opens on the artwork pane with the transport.
        until { desc("Close player") != null && desc("Forward 10 seconds") != null }
        ComposeProbe.click(text("Lyrics")!!)
        val lines = listOf("Ruranyuze cyane", "Ndagukunda")
        // Waits for the highlighted line to move from the first given line to the second as
        // playback advances.
        until { activeLyric(lines) == lines[0] }
        until { activeLyric(lines) == lines[1] }
        ComposeProbe.click(text("Queue")!!)
        // The queue's row, drawn over the home screen's songs.
        val ijuru = { ComposeProbe.all(root).lastOrNull { "Ijuru" in ComposeProbe.texts(it) } }
        // Waits until the row is placed so its bounds are valid for the drag; lastOrNull picks the
        // later match, the queue's row.
        until { ijuru()?.layoutInfo?.isPlaced == true }
        drag(ijuru()!!, -80f)
        // Dragging 80 px up moves Ijuru from last to middle: s1 s2 s6 becomes s1 s6 s2.
        assertEquals(listOf("s1", "s6", "s2"), ids())
        ComposeProbe.click(desc("Close player")!!)
        until { !st.showExpanded && desc("Close player") == null }
    }
}
