/*
 * Holds shared helpers and two Robolectric test classes. DetailPagesTest drives the song, artist,
 * genre and downloads pages through MainActivity. OfflineDownloadsTest drives the download
 * repository and OfflineSyncWorker directly under WorkManager. The helpers reach the app container
 * through ApplicationProvider, poll with awaitThat while the main looper runs, count backend
 * requests by substring and fake connectivity through Robolectric's ConnectivityManager shadow.
 * resetAll clears the backend's per-user state, reports a validated network and registers an audio
 * track for each download's file path, so every test starts online with files the extractor
 * accepts.
 */
package rw.lyrica.music.ui.detail

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import rw.lyrica.music.LyricaApplication
import rw.lyrica.music.MainActivity
import rw.lyrica.music.data.DownloadPhase
import rw.lyrica.music.data.OfflineSyncWorker
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe
import rw.lyrica.music.testing.TestLyricaApplication
import rw.lyrica.music.ui.components.CatalogVideoPlayer
import rw.lyrica.music.ui.components.CatalogVideoSource

/**
 * Looked up on every read, so it always returns the application Robolectric created for the
 * running test, never one held from an earlier test.
 */
private val app get() = ApplicationProvider.getApplicationContext<LyricaApplication>()
private val downloads get() = app.container.downloads

/** Polls, letting the main looper run, until [condition] holds. */
private fun awaitThat(what: String, ms: Long = 15_000, condition: () -> Boolean) {
    // Fails with what alone once ms of wall time pass. The condition is checked before each 100 ms
    // idle, so a condition that already holds returns at once.
    val end = System.currentTimeMillis() + ms
    while (!condition()) {
        check(System.currentTimeMillis() < end) { what }
        ComposeProbe.idle(100)
    }
}

/**
 * Counts matching requests instead of only checking for one, so tests can assert exact numbers
 * such as two follow posts or three play posts.
 */
private fun requests(fragment: String) = Backend.server.requests.count { fragment in it }

private fun song(slug: String): Song = runBlocking { app.container.catalogRepository.song(slug).song }

/**
 * Returns as soon as the state lists a stored download with the song's id. It waits for nothing
 * else the task does.
 */
private fun download(song: Song) {
    downloads.download(song)
    awaitThat("${song.slug} stored") { downloads.state.value.downloads.any { it.song.id == song.id } }
}

/** Reports the network as validated, which WorkManager's network constraint waits for, or as lost. */
private fun network(online: Boolean) {
    // Reuses the current active network. The capabilities carry INTERNET and VALIDATED. Online
    // delivers onCapabilitiesChanged to each callback, and offline delivers onLost.
    val manager = app.getSystemService(ConnectivityManager::class.java)!!
    val network = manager.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(manager).setNetworkCapabilities(network, caps)
    shadowOf(manager).networkCallbacks.forEach { if (online) it.onCapabilitiesChanged(network, caps) else it.onLost(network) }
}

/** Forgets the stub's per-user state and reports the network as validated. */
private fun resetAll() {
    Backend.server.reset()
    network(online = true)
    // Robolectric has no media extractor; it is told that each song's downloaded file holds a track.
    for (id in listOf("s1", "s4", "s6")) {
        val part = File(app.filesDir, "offline/$id/audio.mp3.part").absolutePath
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(part), MediaFormat.createAudioFormat("audio/mpeg", 44_100, 2), ByteArray(0))
    }
}

/** The song, artist, genre and downloads pages (issue 12), driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestLyricaApplication::class, sdk = [35], qualifiers = "w480dp-h1600dp")
class DetailPagesTest {
    private lateinit var activity: Activity

    // A shown Popup (the song menu) polls its anchor every frame, and Robolectric hands out the
    // next frame at once, so idling never ends; infinite animations wait instead, as in ui-test.
    @OptIn(InternalComposeUiApi::class)
    @Before fun reset() {
        // Every window's recomposer gets an InfiniteAnimationPolicy whose onInfiniteOperation
        // suspends until cancelled, so the infinite block itself never runs.
        WindowRecomposerPolicy.setFactory { view ->
            view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            })
        }
        resetAll()
    }

    @OptIn(InternalComposeUiApi::class)
    @After fun clear() {
        // Restores the default factory, so code run after this class gets the normal recomposer.
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
        Backend.server.failAll = false
        // Clears the account properties that sign-in in these tests sets, including the name
        // Backend.signIn may set.
        listOf("googleAccount", "googleName").forEach { System.clearProperty("clerk.stub.$it") }
    }

    /**
     * Stores the launched activity before the body runs, and closes the scenario when the body
     * returns or throws.
     */
    private fun app(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        scenario.onActivity { activity = it }
        body()
    }

    private fun nodes() = ComposeProbe.allWindows()

    private fun labels(n: SemanticsNode) = ComposeProbe.labels(n)

    // The newest match, so a dialog's button wins over the page's; [first] takes the page's own
    // (e.g. a home rail's song rather than the mini player's).
    private fun find(text: String, first: Boolean = false) =
        nodes().filter { text in labels(it) }.let { if (first) it.firstOrNull() else it.lastOrNull() }

    /**
     * Waits until any match exists, then returns the newest match or, with first, the oldest.
     */
    private fun await(text: String, first: Boolean = false): SemanticsNode {
        awaitThat("'$text' not shown; screen: ${nodes().flatMap(::labels)}") { find(text) != null }
        return find(text, first)!!
    }

    // Clicks the node or, for a plain text, the nearest clickable node holding it.
    private fun tap(text: String, first: Boolean = false) {
        // Walks up through parents until one has OnClick. A text inside a clickable row clicks the
        // row, and reaching the root without one fails.
        var node: SemanticsNode? = await(text, first)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        ComposeProbe.click(node ?: error("'$text' is not clickable"))
    }

    /**
     * Opens a song from Home's Trending Now section, taking the first match so the page's item
     * wins over the mini player. It returns once the song page's Share action shows.
     */
    private fun openSong(title: String) {
        await("Trending Now")
        tap(title, first = true)
        await("Share")
    }

    private val playback get() = app.container.playback.state.value

    @Test fun songPageShowsDetailsMoreByTheArtistAndSendsAView() = app {
        openSong("Kigali Nights")
        await("Afrobeat · 2025 · 410 views")
        await("Lights on the hills") // its lyrics
        await("More by Bruce Umuhanzi")
        // The view goes to both backends.
        awaitThat("view event") { requests("POST /api/analytics/play") == 1 && requests("POST /fallback/api/analytics/play") == 1 }
        // Tapping a song in the artist section opens that song's page, checked by its own details
        // line.
        tap("Imana Ishimwe")
        await("Gospel · 2025 · 90 views")
    }

    @Test fun directVideoPlaysTheUrlItIsRecomposedWith() = app {
        // The url is Compose state, so changing it recomposes the player with the new source.
        var url by mutableStateOf("${Backend.server.baseUrl}/media/video/one.mp4")
        (activity as ComponentActivity).setContent { CatalogVideoPlayer(CatalogVideoSource.Direct(url)) }
        ComposeProbe.idle(300)
        url = "${Backend.server.baseUrl}/media/video/two.mp4"
        ComposeProbe.idle(300)
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
        // Searches the whole view tree for the single PlayerView and checks that its current item
        // has the second URL. This shows the player follows recomposition instead of keeping its
        // first source.
        val player = views(activity.window.decorView).filterIsInstance<PlayerView>().single().player
        assertEquals(url, player?.currentMediaItem?.localConfiguration?.uri?.toString())
    }

    @Test fun songPagePlaysNowNextAndQueues() = app {
        openSong("Kigali Nights")
        tap("Play", first = true)
        awaitThat("playing") { playback.current?.song?.id == "s4" }
        tap("More options")
        tap("Add to Queue")
        tap("More options")
        tap("Play Next")
        // Play, Add to Queue and Play Next each put s4 in the queue, so the queue holds the same
        // song three times.
        awaitThat("queued: ${playback.queue.map { it.song.id }}") { playback.queue.map { it.song.id } == listOf("s4", "s4", "s4") }
    }

    @Test fun songPageAsksSignInThenLikesSavesAndShares() = app {
        openSong("Kigali Nights")
        tap("Sign in")
        // Sign in opens the Google sheet. Setting the account only now makes Continue succeed, and
        // the Download action appearing shows the signed-in page.
        System.setProperty("clerk.stub.googleAccount", "ada@example.com")
        tap("Continue with Google")
        await("Download")
        tap("More options")
        tap("Like")
        awaitThat("liked") { requests("POST /api/library/likes") == 1 }
        tap("More options")
        await("Unlike")
        tap("Save")
        awaitThat("saved") { requests("POST /api/library/saves") == 1 }
        tap("More options")
        tap("Unsave")
        // Save and Unsave both post to the same saves path, so the second toggle brings the count
        // to 2.
        awaitThat("unsaved") { requests("POST /api/library/saves") == 2 }
        tap("Share")
        // Share starts a chooser wrapping a text intent whose text ends with the song's path.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/songs/kigali-nights"))
    }

    @Test fun songPageDownloadsShowsTheCopyOfflineAndRemovesIt() = app {
        Backend.signIn()
        openSong("Kigali Nights")
        tap("Download")
        await("Remove download")
        tap("Back")
        Backend.server.failAll = true
        // With every backend call failing, the page reopened after Back can only come from the
        // downloaded copy.
        openSong("Kigali Nights")
        // The downloaded copy has no related songs, and its view waits for the next sync.
        assertEquals(null, find("More by Bruce Umuhanzi"))
        // The download's pendingViews reaching 1 shows the view was kept locally instead of being
        // sent.
        awaitThat("pending view") { downloads.state.value.downloads.single().pendingViews == 1 }
        Backend.server.failAll = false
        // Failures are switched off before removal, and the page then offers Download again.
        tap("Remove download")
        await("Download")
        assertTrue(downloads.state.value.downloads.isEmpty())
    }

    @Test fun artistPageRetriesThenListsSongsLinksAndFollows() = app {
        Backend.signIn()
        await("Meddy Inyange")
        Backend.server.failAll = true
        // first picks the page's artist entry. With the backend failing, the artist page shows
        // Retry, which loads once failures are off.
        tap("Meddy Inyange", first = true)
        await("Retry")
        Backend.server.failAll = false
        tap("Retry")
        await("Singer-songwriter from Kigali.")
        await("Instagram")
        await("YouTube")
        tap("Follow")
        tap("Following")
        await("Follow")
        // Following and then unfollowing each post to the same path, giving 2 requests.
        assertEquals(2, requests("POST /api/library/followed-artists"))
        tap("Amahoro")
        await("Music Video")
    }

    @Test fun genrePageRetriesThenListsTheGenresSongs() = app {
        openSong("Ijuru")
        Backend.server.failAll = true
        // The genre page is opened by tapping the song page's genre and year line.
        tap("Afropop · 2025 · 25 views")
        await("Retry")
        Backend.server.failAll = false
        tap("Retry")
        tap("Urukundo")
        await("More by Meddy Inyange")
    }

    @Test fun downloadsPagePlaysOfflineRemovesWithConfirmationAndCancelsATask() = app {
        val ijuru = song("ijuru")
        download(song("kigali-nights"))
        tap("Downloads")
        await("Remove")
        val banner = "You're offline. Downloaded songs still play."
        assertNull(find(banner))
        network(online = false)
        await(banner)
        tap("Kigali Nights", first = true)
        // A file: URL shows the stored copy is playing instead of the network stream.
        awaitThat("playing the file") { playback.current?.song?.audioUrl.orEmpty().startsWith("file:") }
        tap("Remove")
        await("Remove download?")
        tap("Cancel")
        awaitThat("dialog closed") { find("Remove download?") == null }
        network(online = true)
        tap("Remove")
        await("Remove download?")
        // The newest match is the dialog's Remove button, not the page's.
        tap("Remove")
        await("No Downloads Yet")
        Backend.server.failAll = true
        // With the backend failing, the new download stays in Retrying until its task is
        // cancelled, which empties the list again.
        downloads.download(ijuru)
        await("Retrying")
        tap("Cancel")
        await("No Downloads Yet")
    }
}

/** Downloads and offline sync under WorkManager (issue 10), through the app's own repository. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestLyricaApplication::class, sdk = [35])
class OfflineDownloadsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before fun reset() = resetAll()

    @After fun clear() {
        Backend.server.dropAudioAfterBytes = null
    }

    /**
     * Fetches the served audio through the app's own HTTP client, so stored files can be compared
     * byte for byte.
     */
    private fun served(slug: String): ByteArray = app.container.network.client
        .newCall(okhttp3.Request.Builder().url("${Backend.server.baseUrl}/media/audio/$slug.mp3").build())
        .execute().use { it.body.bytes() }

    private fun record(id: String) = downloads.state.value.downloads.first { it.song.id == id }

    private fun sync() {
        // Enqueues one sync run. The test application's WorkManager runs work on the calling
        // thread.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<OfflineSyncWorker>().build())
    }

    @Test fun downloadIsStoredWithArtworkAndLyricsAndPlaysOffline() {
        val song = song("urukundo")
        download(song)
        val stored = record("s1")
        assertArrayEquals(served("urukundo"), File(stored.localAudioPath).readBytes())
        assertTrue(File(stored.localArtworkPath!!).length() > 0)
        assertTrue(File(stored.localLyricsPath!!).readText().contains("Ndagukunda"))
        // Playback must use the stored file while every backend call fails. Failures are switched
        // off before the test ends.
        Backend.server.failAll = true
        app.container.playback.play(song)
        awaitThat("plays the file") { app.container.playback.state.value.current?.song?.audioUrl == File(stored.localAudioPath).toURI().toString() }
        Backend.server.failAll = false
    }

    @Test fun failedTransferResumesFromWhatArrived() {
        // The server cuts the audio off after 100,000 bytes, so the .part file holds exactly that
        // much before the retry resumes from it.
        Backend.server.dropAudioAfterBytes = 100_000
        downloads.download(song("urukundo"))
        awaitThat("retry queued") { downloads.state.value.tasks["s1"]?.phase == DownloadPhase.RETRYING }
        assertEquals(100_000L, File(app.filesDir, "offline/s1/audio.mp3.part").length())
        // The retry waits for its 15 s back-off.
        awaitThat("stored after the retry", 30_000) { ComposeProbe.idle(1_000); downloads.state.value.downloads.isNotEmpty() }
        assertArrayEquals(served("urukundo"), File(record("s1").localAudioPath).readBytes())
    }

    @Test fun nonAudioResponseFailsWithItsMessage() {
        // A copy of the song with its own id, whose audio URL points at an image, so the download
        // gets a non-audio response.
        val song = song("urukundo").copy(id = "png", audioUrl = "${Backend.server.baseUrl}/media/art/urukundo.png")
        downloads.download(song)
        // Each round idles 2 s more, for up to 60 s, until the task reaches FAILED. Its error text
        // is then checked, and no download is stored.
        awaitThat("failed", 60_000) { ComposeProbe.idle(2_000); downloads.state.value.tasks["png"]?.phase == DownloadPhase.FAILED }
        assertEquals("The server did not return audio.", downloads.state.value.tasks["png"]?.error)
        assertTrue(downloads.state.value.downloads.isEmpty())
    }

    @Test fun removedDownloadLosesItsFilesAndStaysRemoved() {
        download(song("urukundo"))
        val audio = File(record("s1").localAudioPath)
        downloads.remove("s1")
        awaitThat("removed") { downloads.state.value.downloads.isEmpty() }
        assertFalse(audio.exists())
        // Later work updates must not bring back the removed song from its finished work.
        download(song("ijuru"))
        ComposeProbe.idle(1_000)
        // Only s6 remains, so the earlier download's finished work did not restore s1.
        assertEquals(listOf("s6"), downloads.state.value.downloads.map { it.song.id })
    }

    @Test fun onlineSyncSendsPendingPlaysAndViewsThenMarksOnline() {
        download(song("urukundo"))
        // Each increment is awaited before the next one is made.
        downloads.incrementPlay("s1")
        awaitThat("play counted") { record("s1").pendingPlays == 1 }
        downloads.incrementPlay("s1")
        awaitThat("plays counted") { record("s1").pendingPlays == 2 }
        downloads.incrementView("s1")
        awaitThat("view counted") { record("s1").pendingViews == 1 }
        val before = System.currentTimeMillis()
        sync()
        // Plays and views both post to the analytics play path, so two plays and one view make
        // three requests.
        awaitThat("sent") { requests("POST /api/analytics/play") == 3 }
        // Every pending count is back to zero, and lastOnlineTimestamp is no older than the moment
        // before the sync.
        awaitThat("marked online") { record("s1").let { it.pendingPlays == 0 && it.pendingViews == 0 && it.lastOnlineTimestamp >= before } }
    }

    @Test fun offlineSyncRemindsAtSevenDaysLeftAndRemovesAfterThirty() {
        // Grants POST_NOTIFICATIONS so the sync's notices can be posted.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        download(song("urukundo"))
        download(song("ijuru"))
        download(song("kigali-nights"))
        val now = System.currentTimeMillis()
        // s1 is 23 days and one minute past its last online time, which leaves 30 − 23 = 7 days.
        // It should get the reminder and stay.
        downloads.updateSong("s1") { it.copy(lastOnlineTimestamp = now - 23 * day - 60_000) }
        awaitThat("s1 dated") { record("s1").lastOnlineTimestamp < now - 23 * day }
        // s6 is one minute past 30 days and s4 is 31 days old, so both should be removed.
        downloads.updateSong("s6") { it.copy(lastOnlineTimestamp = now - 30 * day - 60_000) }
        awaitThat("s6 dated") { record("s6").lastOnlineTimestamp < now - 30 * day }
        downloads.updateSong("s4") { it.copy(lastOnlineTimestamp = now - 31 * day) }
        awaitThat("s4 dated") { record("s4").lastOnlineTimestamp < now - 30 * day }
        // The default network is reported inactive, so the run sends no plays. The zero count at
        // the end checks this.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        sync()
        // Both expired downloads go in the one run.
        awaitThat("expired downloads removed") { downloads.state.value.downloads.map { it.song.id } == listOf("s1") }
        val notices = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // Polls the posted notifications until both titles, the seven-day reminder and the removal
        // notice, are present.
        awaitThat("notices") {
            notices.allNotifications.map { it.extras.getString(android.app.Notification.EXTRA_TITLE) }
                .containsAll(listOf("7 Days Until Downloads Expire", "Download Removed"))
        }
        assertEquals(0, requests("POST /api/analytics/play"))
    }
}
