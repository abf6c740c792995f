package rw.lyrica.music.playback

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
import rw.lyrica.music.LyricaApplication
import rw.lyrica.music.MainActivity
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe

/**
 * Playback through the real PlaybackController, PlaybackService (ExoPlayer behind a MediaSession)
 * and the stub backend's silent MP3s. The stub's MP3 has no decoder under Robolectric, so ExoPlayer
 * plays it on its standalone clock, which follows Robolectric's virtual time: idling N ms plays N ms.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app get() = ApplicationProvider.getApplicationContext<LyricaApplication>()
    private val pc get() = app.container.playback
    private val st get() = pc.state.value
    private val server get() = Backend.server
    private lateinit var root: ViewRootForTest

    @Before fun connect() {
        server.reset()
        until { pc.controller != null }
        // The stored queue of an earlier test is restored on start; begin with none.
        ComposeProbe.idle(300)
        pc.stop()
    }

    /** Idles the main looper (and with it the virtual clock) until [done]; returns the time it took. */
    private fun until(maxMs: Long = 10_000, done: () -> Boolean): Long {
        var t = 0L
        while (!done()) {
            assertTrue("timed out after $t ms", t < maxMs)
            ComposeProbe.idle(50); Thread.sleep(2); t += 50
            if (::root.isInitialized) root.measureAndLayoutForTest()
        }
        return t
    }

    private fun song(slug: String) = runBlocking { app.container.catalogRepository.song(slug).song }
    private fun ids() = st.queue.map { it.song.id }
    private fun posts(path: String) = server.requests.count { it.startsWith("POST $path") }

    private fun withApp(signedIn: Boolean = false, block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { root = ComposeProbe.root(it) }
            ComposeProbe.idle(1000)
            if (signedIn) { Backend.signIn(); ComposeProbe.idle(1000) }
            block(scenario)
        }

    private fun nodes() = ComposeProbe.all(root)
    private fun text(t: String) = ComposeProbe.byText(root, t)
    private fun desc(d: String) = nodes().firstOrNull { d in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    private fun miniPlayer() = nodes().firstOrNull { n -> n.children.any { "Next" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } && n.children.any { "Pause" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() || "Play" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } && ComposeProbe.texts(n).isNotEmpty() }

    /** The lyric line drawn at full opacity. */
    private fun activeLyric(lines: List<String>) = lines.firstOrNull { line ->
        val node = text(line) ?: return@firstOrNull false
        val layouts = mutableListOf<TextLayoutResult>()
        node.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts)
        layouts.firstOrNull()?.layoutInput?.style?.color?.alpha == 1f
    }

    private fun drag(node: SemanticsNode, dy: Float) {
        val at = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) =
            root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, y, 0))
        send(MotionEvent.ACTION_DOWN, at.y)
        ComposeProbe.idle(1000)
        for (i in 1..10) { send(MotionEvent.ACTION_MOVE, at.y + dy * i / 10); ComposeProbe.idle(50) }
        send(MotionEvent.ACTION_UP, at.y + dy)
        ComposeProbe.idle(300)
    }

    @Test fun playsASongThroughThePlaybackService() {
        val amahoro = song("amahoro")
        pc.play(amahoro)
        until { st.isPlaying }
        assertEquals(listOf("s2"), ids())
        assertEquals(0, st.currentIndex)
        assertEquals(amahoro.audioUrl, pc.controller!!.currentMediaItem?.localConfiguration?.uri?.toString())
        assertTrue(server.requests.any { it.startsWith("GET /media/audio/amahoro.mp3") })
        val from = st.positionMs
        until { st.positionMs >= from + 1_000 }
    }

    @Test fun editsTheQueueInStepWithTheService() {
        pc.play(song("urukundo"))
        pc.playNext(song("amahoro"))
        pc.addToQueue(song("imana-ishimwe"))
        pc.addToQueue(song("kigali-nights"))
        until { st.isPlaying }
        assertEquals(listOf("s1", "s2", "s3", "s4"), ids())
        pc.moveQueueItem(3, 1)
        pc.moveQueueItem(0, 2) // the current item stays where it is
        pc.remove(0)
        pc.remove(3)
        assertEquals(listOf("s1", "s4", "s2"), ids())
        val player = pc.controller!!
        until { (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId } == st.queue.map { it.id } }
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
        ComposeProbe.idle(500)
        val next = with(app.container) { PlaybackController(app, authSession, network.json, network, config) }
        until { next.state.value.queue.size == 2 }
        ComposeProbe.idle(1_000)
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
        val played = until(30_000) { st.showAuthentication }
        assertTrue("preview played $played ms", played in 14_500..15_500)
        assertFalse(st.isPlaying)
        assertEquals(15_000L, st.positionMs)
        assertEquals(20_000L, pc.controller!!.currentPosition)
        Backend.signIn()
        until { st.isPlaying && !st.showAuthentication }
        until { pc.controller!!.currentPosition > 21_000 }
    }

    @Test fun backgroundingPausesOnlyARemotePreview() = withApp { scenario ->
        pc.play(song("amahoro"))
        until { st.isPlaying }
        scenario.moveToState(Lifecycle.State.CREATED)
        until { !st.isPlaying }
        scenario.moveToState(Lifecycle.State.RESUMED)
        Backend.signIn()
        ComposeProbe.idle(1_000)
        pc.togglePlayPause()
        until { st.isPlaying }
        scenario.moveToState(Lifecycle.State.CREATED)
        ComposeProbe.idle(1_000)
        assertTrue(st.isPlaying)
    }

    @Test fun signedInPlayStartsAMixRefilledWithoutRepeats() = withApp(signedIn = true) {
        pc.play(song("urukundo"))
        until { st.isMix && !st.isMixLoading && st.queue.size > 1 }
        // The rwanda catalogue has six songs: the seed and five fresh ones, then a new cycle.
        val cycle = ids()
        assertEquals(6, cycle.size)
        assertEquals(cycle.distinct(), cycle)
        until { st.queue.size > 6 }
        assertTrue(ids().drop(6).none { it == "s1" })
        assertNotNull(st.mixId)
        assertEquals(2, posts("/v1/mix"))
    }

    @Test fun signedInPlaybackSendsTelemetryCheckpoints() = withApp(signedIn = true) {
        pc.play(song("urukundo"))
        until { st.isPlaying }
        until { posts("/api/personalization/playback") >= 1 }
        ComposeProbe.idle(5_000)
        assertEquals(1, posts("/api/personalization/playback"))
        until(6_000) { posts("/api/personalization/playback") >= 2 }
        pc.next()
        until { posts("/api/personalization/playback") >= 3 }
    }

    @Test fun countsAPlayAfter30SecondsOnTheServerOrLocallyWhenThePostFails() {
        val downloads = app.container.downloads
        listOf("urukundo", "imana-ishimwe").forEach { downloads.download(song(it)) }
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also { org.robolectric.Shadows.shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET); org.robolectric.Shadows.shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        println("PROC ${android.app.Application.getProcessName()} pkg=${app.packageName}")
        repeat(6) { ComposeProbe.idle(500); Thread.sleep(200); println("WI " + androidx.work.WorkManager.getInstance(app).getWorkInfosByTag("lyrica-download").get().map { it.state.toString() + it.constraints } + " all=" + androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("lyrica-download-s1").get().map{it.state}) }
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        repeat(2) { ComposeProbe.idle(500); Thread.sleep(50); println("CB ${org.robolectric.Shadows.shadowOf(cm).networkCallbacks.size} net=${cm.activeNetwork}"); org.robolectric.Shadows.shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!); it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }; println("DL ${downloads.state.value}") }
        repeat(10) { ComposeProbe.idle(500); Thread.sleep(200); println("WJ " + androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("lyrica-download-s1").get().map{it.state} + downloads.state.value) }
        until(20_000) { downloads.state.value.downloads.size == 2 }
        fun pending(id: String) = downloads.state.value.downloads.first { it.song.id == id }.pendingPlays
        pc.play(song("urukundo"))
        until { st.isPlaying }
        assertTrue(st.current!!.song.audioUrl!!.startsWith("file:"))
        ComposeProbe.idle(29_000)
        assertEquals(0, posts("/api/analytics/play"))
        until(2_000) { posts("/api/analytics/play") == 1 }
        server.failAll = true
        pc.play(song("imana-ishimwe"))
        until(32_000) { pending("s3") == 1 }
        assertEquals(0, pending("s1"))
    }

    @Test fun miniPlayerShowsTheCurrentSongAndDrivesTransport() = withApp {
        assertNull(miniPlayer())
        pc.play(song("amahoro"))
        pc.addToQueue(song("kigali-nights"))
        until { st.isPlaying && miniPlayer() != null }
        assertTrue(ComposeProbe.texts(miniPlayer()!!).containsAll(listOf("Amahoro", st.current!!.song.artistName)))
        ComposeProbe.click(desc("Pause")!!)
        until { !st.isPlaying && desc("Play") != null }
        ComposeProbe.click(desc("Next")!!)
        until { "Kigali Nights" in ComposeProbe.texts(miniPlayer()!!) }
        ComposeProbe.click(desc("Previous")!!)
        until { "Amahoro" in ComposeProbe.texts(miniPlayer()!!) }
        ComposeProbe.click(desc("Play")!!)
        until { st.isPlaying }
    }

    @Test fun expandedPlayerFollowsTheLyricsAndReordersTheQueue() = withApp {
        pc.play(song("urukundo"))
        listOf("amahoro", "ijuru").forEach { pc.addToQueue(song(it)) }
        until { st.isPlaying }
        ComposeProbe.click(miniPlayer()!!)
        until { desc("Close player") != null }
        ComposeProbe.click(text("Lyrics")!!)
        val lines = listOf("Urukundo rwawe", "Ruranyuze cyane")
        repeat(12) { ComposeProbe.idle(500); root.measureAndLayoutForTest(); println("LY pos=${st.positionMs} pending=${root.hasPendingMeasureOrLayout} " + nodes().takeLast(8).map { n -> val l = mutableListOf<TextLayoutResult>(); n.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(l); ComposeProbe.texts(n).toString() + n.layoutInfo.isPlaced + "@" + l.firstOrNull()?.layoutInput?.style?.color?.alpha }) }
        until { activeLyric(lines) == lines[0] }
        until { activeLyric(lines) == lines[1] }
        ComposeProbe.click(text("Queue")!!)
        until { text("Ijuru") != null }
        drag(text("Ijuru")!!, -80f)
        assertEquals(listOf("s1", "s6", "s2"), ids())
        ComposeProbe.click(desc("Close player")!!)
        until { !st.showExpanded && desc("Close player") == null }
    }
}
