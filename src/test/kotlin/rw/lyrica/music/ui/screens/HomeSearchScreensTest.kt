package rw.lyrica.music.ui.screens

import android.app.Activity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe
import rw.lyrica.music.testing.TestLyricaApplication

/** Drives MainActivity against the stub backend and waits on its Compose semantics tree. */
internal class Screen(val activity: Activity) {
    val root: ViewRootForTest get() = ComposeProbe.root(activity)

    fun find(text: String): SemanticsNode? = ComposeProbe.byText(root, text)

    fun await(text: String): SemanticsNode {
        repeat(100) {
            ComposeProbe.idle(100)
            find(text)?.let { return it }
            Thread.sleep(30)
        }
        error("'$text' never shown; texts: ${ComposeProbe.all(root).flatMap(ComposeProbe::texts)}")
    }

    /** Taps the clickable node that shows [text] (a text inside a button, tab or card). */
    fun tap(text: String) {
        await(text)
        ComposeProbe.click(ComposeProbe.all(root).first { text in ComposeProbe.texts(it) && SemanticsActions.OnClick in it.config })
        ComposeProbe.idle(300)
    }

    fun tapDescribed(description: String) {
        ComposeProbe.click(ComposeProbe.all(root).first { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() })
        ComposeProbe.idle(300)
    }

    fun type(text: String) {
        ComposeProbe.all(root).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    fun gone(text: String) {
        repeat(100) { if (find(text) == null) return; ComposeProbe.idle(100); Thread.sleep(30) }
        error("'$text' still shown")
    }
}

internal fun withApp(block: Screen.(LyricaApplication) -> Unit) =
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        Screen(activity).block(ApplicationProvider.getApplicationContext())
    }

@RunWith(RobolectricTestRunner::class)
@Config(application = TestLyricaApplication::class, sdk = [35])
class HomeSearchScreensTest {
    private val requests get() = Backend.server.requests

    @Before fun reset() = Backend.server.reset()

    @After fun signOut() = Backend.signOut()

    @Test fun homeShowsCatalogStationsAndEventsAndOpensArtistBySlug() = withApp {
        for (text in listOf("Trending Now", "New Releases", "Urukundo", "Ariel Mukamana", "Kigali Hits", "Upcoming Events", "Lyrica Live Kigali")) await(text)
        assertNull("no For You rail signed out", find("For You"))
        tap("Ariel Mukamana")
        await("Café Soleil")
        assertTrue(requests.joinToString("\n"), requests.any { "ariel-mukamana" in it })
    }

    @Test fun failingBackendShowsErrorAndRetryLoadsHome() {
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
        app.container.playback.play(app.container.catalogRepository.run { kotlinx.coroutines.runBlocking { song("urukundo").song } })
        ComposeProbe.idle(500)
        tap("Worldwide")
        await("City Pulse")
        assertEquals("worldwide", app.container.catalogRepository.catalogMode())
        assertNull(app.container.playback.state.value.current)
        assertTrue(requests.any { it.startsWith("GET /api/stations?") && "catalog_mode=worldwide" in it })
        assertTrue("signed out: not synced", requests.none { "catalog-mode" in it })
    }

    @Test fun signedInHomeShowsRecommendationsAndSyncsCatalogMode() {
        Backend.signIn()
        withApp {
            await("For You")
            tap("Worldwide")
            repeat(50) { if (requests.none { it.startsWith("PATCH /api/user/catalog-mode") }) ComposeProbe.idle(100) }
            assertTrue(requests.joinToString("\n"), requests.any { it.startsWith("PATCH /api/user/catalog-mode") })
            assertTrue(requests.any { "recommendations" in it && "worldwide" in it })
        }
    }

    @Test fun searchIsDebouncedAndShowsTabsAndSuggestions() = withApp {
        await("Trending Now")
        tap("Search")
        await("Browse Genres")
        type("u")
        type("uruk")
        type("urukundo")
        await("Top Results")
        assertTrue(requests.none { "/v1/search?" in it && "q=u&" in it })
        await("Urukundo · Song")
        for (t in listOf("Songs", "Top Results", "Artists", "Songs", "Top Results")) {
            tap(t); ComposeProbe.idle(1000)
            println("AFTER $t: " + ComposeProbe.all(root).flatMap(ComposeProbe::texts))
        }
        await("Ndagukunda")
    }

    @Test fun genreCardOpensGenrePage() = withApp {
        await("Trending Now")
        tap("Search")
        tap("Gospel")
        await("Imana Ishimwe")
    }
}
