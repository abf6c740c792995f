/*
 * Robolectric UI tests that launch MainActivity against the shared Backend.server and drive its
 * Compose tree through semantics. Screen wraps the activity: find reads labels, await polls
 * against a real-time deadline while scrolling, tap waits and then clicks, and type fills a text
 * field. withApp launches the scenario, gives the test body a Screen and the application, and
 * closes the scenario afterwards. Each test starts from a reset server and ends signed out, and
 * most assertions check the requests the backend logged; the last test drives LyricaViewModel
 * directly with an in-line CatalogRepository.
 */
package rw.lyrica.music.ui.screens

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rw.lyrica.music.LyricaApplication
import rw.lyrica.music.MainActivity
import rw.lyrica.music.data.CatalogRepository
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.HomeCatalog
import rw.lyrica.music.data.model.SearchCatalog
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe
import rw.lyrica.music.testing.TestLyricaApplication
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.LyricaViewModel

/** MainActivity's Compose tree, read and tapped through its semantics. */
internal class Screen(val activity: Activity) {
    /**
     * A getter, so each use rebuilds the node list from the current root and sees the tree as it
     * stands after recomposition.
     */
    private val nodes get() = ComposeProbe.all(ComposeProbe.root(activity))

    private fun shows(n: SemanticsNode, text: String) = text in ComposeProbe.labels(n)

    /** The first node showing [text] or described by it. */
    fun find(text: String): SemanticsNode? = nodes.firstOrNull { shows(it, text) }

    /** Waits for [text], scrolling the page's vertical list down meanwhile (lazy rows compose only when near). */
    fun await(text: String): SemanticsNode {
        val end = System.currentTimeMillis() + TIMEOUT_MS
        while (System.currentTimeMillis() < end) {
            ComposeProbe.idle(100)
            find(text)?.let { return it }
            // While the text is missing, this scrolls by 300 the last node whose vertical scroll
            // range is not yet at its end. Once every list is at its end, nothing scrolls and the
            // loop only polls.
            nodes.lastOrNull { n -> n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { it.value() < it.maxValue() } == true }
                ?.config?.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 300f)
            Thread.sleep(30)
        }
        // Reached after TIMEOUT_MS. The message lists every text on screen, to show what was there
        // instead.
        error("'$text' never shown; texts: ${nodes.flatMap(ComposeProbe::texts)}")
    }

    fun await(until: () -> Boolean) {
        val end = System.currentTimeMillis() + TIMEOUT_MS
        // Polls before idling, so a condition that is already true returns at once. The error
        // shows the request log because most conditions here wait on backend requests.
        while (System.currentTimeMillis() < end) { if (until()) return; ComposeProbe.idle(100); Thread.sleep(30) }
        error("condition never met; requests: ${Backend.server.requests}")
    }

    /** Taps the clickable node that shows [text] or is described by it. */
    fun tap(text: String) {
        await(text)
        // Only a node that has OnClick and carries the label is clicked, so plain text with the
        // same words is passed over. If the text appears only on non-clickable nodes, first
        // throws.
        ComposeProbe.click(nodes.first { SemanticsActions.OnClick in it.config && shows(it, text) })
        // Idling for half a second lets the click's navigation or load start before the test goes
        // on.
        ComposeProbe.idle(500)
    }

    private companion object {
        /** Real time: the network runs on real threads, slow on a loaded machine or a cold JVM. */
        const val TIMEOUT_MS = 30_000L
    }

    /**
     * Sets the whole text of the first node in the tree that accepts SetText, and throws if there
     * is none.
     */
    fun type(text: String) = nodes.first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
}

internal fun withApp(block: Screen.(LyricaApplication) -> Unit) =
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        Screen(activity).block(ApplicationProvider.getApplicationContext())
    }

internal val requests get() = Backend.server.requests

@RunWith(RobolectricTestRunner::class)
@Config(application = TestLyricaApplication::class, sdk = [35])
class HomeSearchScreensTest {
    @Before fun reset() = Backend.server.reset()

    @After fun signOut() = Backend.signOut()

    @Test fun homeShowsCatalogStationsAndEventsAndOpensArtistBySlug() = withApp {
        await("Trending Now")
        tap("Ariel Mukamana") // the artist rail's tile
        // Opening the artist by slug shows up as a REST query on the artists table that names the
        // slug.
        await { requests.any { "/rest/v1/artists?" in it && "ariel-mukamana" in it } }
        tap("Home")
        for (text in listOf("New Releases", "Kigali Hits", "Upcoming Events", "Lyrica Live Kigali")) await(text)
        assertNull("For You is for signed-in users", find("For You"))
        tap("See all")
        await("Spring Showcase")
    }

    @Test fun failingBackendShowsErrorAndRetryLoadsHome() {
        // Set before launch so that the very first home load fails and the error screen appears.
        Backend.server.failAll = true
        withApp {
            await("Retry")
            assertNull(find("Trending Now"))
            Backend.server.failAll = false
            tap("Retry")
            await("Trending Now")
        }
    }

    @Test fun catalogSwitchStoresModeStopsPlaybackAndReloadsStations() = withApp { app ->
        await("Trending Now")
        // runBlocking fetches the song synchronously, so playback can start before the mode
        // switch.
        app.container.playback.play(runBlocking { app.container.catalogRepository.song("urukundo").song })
        await { app.container.playback.state.value.current != null }
        tap("Worldwide")
        await { requests.any { it.startsWith("GET /api/stations?") && "catalog_mode=worldwide" in it } }
        assertEquals("worldwide", app.container.catalogRepository.catalogMode())
        assertNull(app.container.playback.state.value.current)
        assertTrue("signed out: nothing synced", requests.none { "catalog-mode" in it })
    }

    @Test fun signedInHomeShowsRecommendationsAndSyncsCatalogMode() {
        withApp {
            Backend.signIn()
            await("For You")
            tap("Worldwide")
            await { requests.any { it.startsWith("PATCH /api/user/catalog-mode") } }
            await { requests.any { "/v1/recommendations" in it && "worldwide" in it } }
        }
    }

    @Test fun searchIsDebouncedWithTabsSuggestionsAndOpensSong() = withApp {
        tap("Search")
        await("Browse Genres")
        // The two texts are set back to back, faster than the debounce, so only the second should
        // reach the backend.
        type("u")
        type("urukundo")
        await("Urukundo · Song")
        // The trailing & makes this match q=u exactly, not the q=urukundo request.
        assertTrue(requests.none { "/v1/search?q=u&" in it })
        tap("Artists")
        await("No results found.")
        tap("Songs")
        tap("Urukundo")
        await { requests.any { "/rest/v1/songs?" in it && "slug=eq.urukundo" in it } }
    }

    @Test fun genreCardOpensGenrePage() = withApp {
        await("Trending Now") // the genres come from the home lists
        tap("Search")
        await("Gospel")
        assertNull("Rwanda mode: no worldwide-only genre", find("Electronic"))
        tap("Gospel")
        await("Imana Ishimwe")
    }

    @Test fun modeSwitchAndNewerQueryCancelTheLoadsStillRunning() {
        var homeCalls = 0
        val model = LyricaViewModel(object : CatalogRepository {
            // The first home load (the old mode's) fails last; the first query never answers.
            override suspend fun home(): HomeCatalog =
                if (homeCalls++ == 0) { delay(1_000); error("old mode's home") } else HomeCatalog(emptyList(), emptyList(), emptyList())
            // The query "u" suspends until it is cancelled, so only the newer query can replace
            // its Loading state.
            override suspend fun search(query: String): SearchCatalog = if (query == "u") awaitCancellation() else SearchCatalog()
            override suspend fun artist(slug: String): Artist = error("unused")
            override suspend fun song(slug: String) = error("unused")
            override suspend fun songsForArtist(artist: Artist) = error("unused")
        })
        // The mode switch starts a new home load. The first load fails after a second, so it must
        // be cancelled, or home would end in an error.
        model.setCatalogMode("worldwide")
        model.search("u")
        ComposeProbe.idle(500)
        model.search("ur")
        ComposeProbe.idle(100)
        // After 100 ms the newer query is still pending, so the state is Loading and holds nothing
        // from "u".
        assertEquals(LoadState.Loading, model.search.value)
        ComposeProbe.idle(1_500)
        // 1.5 s later, past the old home load's one-second delay, both states hold the results of
        // the new loads.
        assertEquals(LoadState.Loaded(SearchCatalog()), model.search.value)
        assertEquals(LoadState.Loaded(HomeCatalog(emptyList(), emptyList(), emptyList())), model.home.value)
    }
}
