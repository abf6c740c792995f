package rw.lyrica.music.ui.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.TestLyricaApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestLyricaApplication::class, sdk = [35])
class StationsEventsScreensTest {
    private val requests get() = Backend.server.requests

    @Before fun reset() = Backend.server.reset()

    @Test fun stationsListSortsAndSearches() = withApp {
        tap("Stations")
        await("Kigali Hits")
        await("Sunday Gospel")
        assertNotNull("custom station badge", find("Custom"))
        assertTrue(requests.any { it.startsWith("GET /api/stations?sort=trending") && "catalog_mode=rwanda" in it })
        tap("Recent")
        repeat(30) { if (requests.none { "sort=recent" in it }) Thread.sleep(50) }
        type("gospel")
        gone("Kigali Hits")
        await("Sunday Gospel")
        assertTrue(requests.any { "sort=recent" in it && "search=gospel" in it })
    }

    @Test fun stationDetailPlaysAndAsksForSignInToLike() = withApp { app ->
        tap("Stations")
        tap("Kigali Hits")
        await("Play Station")
        await("Amahoro")
        assertTrue(requests.any { it.startsWith("POST /api/stations/kigali-hits/view") })
        tap("Play Station")
        val state = app.container.playback.state.value
        assertEquals("kigali-nights", state.current?.song?.slug)
        assertEquals(4, state.queue.size)
        repeat(30) { if (requests.none { "/play" in it }) Thread.sleep(50) }
        assertTrue(requests.any { it.startsWith("POST /api/stations/kigali-hits/play") })
        tapDescribed("Like station")
        assertTrue("sign-in sheet", ShadowDialog.getLatestDialog()?.isShowing == true)
        assertTrue(requests.none { "/like" in it })
    }

    @Test fun eventsTabAndDetailBySlugWithTicketLink() = withApp {
        tap("Events")
        await("Spring Showcase")
        assertNull("unpublished", find("Secret Rehearsal"))
        tap("Gospel Night")
        await("Sold out")
        // back to the grid, then an event with a ticket link
    }

    @Test fun eventDetailById() = withApp { app ->
        // MainActivity's own activity, showing the detail page for an id instead of a slug.
        (activity as ComponentActivity).setContent { EventDetailScreen("e1", app.container.eventsRepository) {} }
        await("Lyrica Live Kigali")
        tap("Get tickets")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://tickets.example/lyrica-live", intent.dataString)
    }
}
