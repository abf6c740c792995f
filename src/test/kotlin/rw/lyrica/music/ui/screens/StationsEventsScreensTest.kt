/*
 * Robolectric tests of the stations and events screens. They reuse Screen, withApp and requests
 * from HomeSearchScreensTest.kt, with the same server reset and sign-out around each test. Each
 * test drives the UI by its labels and checks what is shown, the backend request log, playback
 * state, a shown dialog or a started activity.
 */
package rw.lyrica.music.ui.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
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
    @Before fun reset() = Backend.server.reset()

    @After fun signOut() = Backend.signOut()

    @Test fun stationsListSortsAndSearches() = withApp {
        tap("Stations")
        await("Sunday Gospel")
        assertNotNull("custom station badge", find("Custom"))
        // Signed out, the first list request asks for trending order in the rwanda catalog.
        assertTrue(requests.any { it.startsWith("GET /api/stations?sort=trending") && "catalog_mode=rwanda" in it })
        tap("Recent")
        type("gospel")
        // Waiting for Kigali Hits to vanish makes the next check see the filtered list, not the
        // one still on screen.
        await { find("Kigali Hits") == null }
        await("Sunday Gospel")
        assertTrue(requests.any { "sort=recent" in it && "search=gospel" in it })
    }

    @Test fun stationDetailPlaysAndAsksForSignInToLike() = withApp { app ->
        tap("Stations")
        tap("Kigali Hits")
        await("Play Station")
        assertTrue(requests.any { it.startsWith("POST /api/stations/kigali-hits/view") })
        tap("Play Station")
        // Read right after the tap, which has already idled, so playback has started without
        // further waiting.
        with(app.container.playback.state.value) {
            assertEquals("kigali-nights", current?.song?.slug)
            assertEquals(4, queue.size)
        }
        await { requests.any { it.startsWith("POST /api/stations/kigali-hits/play") } }
        tap("Like station")
        assertTrue("sign-in sheet", ShadowDialog.getLatestDialog()?.isShowing == true)
        assertTrue(requests.none { "/like" in it })
    }

    @Test fun signedInLikeTogglesStation() = withApp {
        Backend.signIn()
        tap("Stations")
        tap("Kigali Hits")
        tap("Like station")
        await("Unlike station")
        await("8")
    }

    @Test fun eventsTabAndDetailBySlug() = withApp {
        tap("Events")
        await("Spring Showcase")
        assertNull("unpublished", find("Secret Rehearsal"))
        tap("Gospel Night")
        await("Sold out")
        assertNull(find("Get tickets"))
    }

    @Test fun eventDetailByIdOpensTicketLink() = withApp { app ->
        (activity as ComponentActivity).setContent { EventDetailScreen("e1", app.container.eventsRepository) {} }
        await("Lyrica Live Kigali")
        tap("Get tickets")
        // The ticket link opens as a view intent, which Robolectric's shadow application records
        // instead of starting.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://tickets.example/lyrica-live", intent.dataString)
    }
}
