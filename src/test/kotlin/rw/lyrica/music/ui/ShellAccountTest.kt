/*
 * Launches MainActivity under Robolectric with the test application and checks the tab shell, the
 * offline page, the sign-in sheet, the name prompt and the profile lists. It does this by polling
 * the semantics nodes of every window. Each test body runs inside app, which sets the Google
 * account system properties, launches the activity and closes the scenario when the body returns.
 * reset and clear restore the backend server and those properties around each test, so no state
 * reaches the next test. Assertions read both the screen and the container's state flows, and
 * requested checks which calls reached the backend.
 */
package rw.lyrica.music.ui

import android.app.Activity
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadows.ShadowNetwork
import rw.lyrica.music.LyricaApplication
import rw.lyrica.music.MainActivity
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe
import rw.lyrica.music.testing.TestLyricaApplication

/** The app shell (issue 11) and the account screens (issue 9), driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestLyricaApplication::class, sdk = [35])
class ShellAccountTest {
    /**
     * Set by app before the body runs. container reads through it, so neither may be used outside
     * a test body.
     */
    private lateinit var activity: Activity
    private val container get() = (activity.application as LyricaApplication).container

    @Before fun reset() = Backend.server.reset()

    @After fun clear() {
        // The sign-in path reads these properties for the Google account, name and one-tap option.
        // Clearing them keeps one test's account from reaching the next test.
        listOf("googleAccount", "googleName", "googleOneTap").forEach { System.clearProperty("clerk.stub.$it") }
        // Turns off the forced failures again, so the next test's requests succeed.
        Backend.server.failAll = false
    }

    /**
     * A null account or name leaves that property unset. The test with no account depends on this
     * to reach the add-account help.
     */
    private fun app(account: String? = null, name: String? = null, body: () -> Unit) {
        account?.let { System.setProperty("clerk.stub.googleAccount", it) }
        name?.let { System.setProperty("clerk.stub.googleName", it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity = it }
            body()
        }
    }

    private fun nodes() = ComposeProbe.allWindows()

    private fun labels(n: SemanticsNode) = ComposeProbe.labels(n)

    /**
     * The Selected property tells tabs apart from page text with the same label. With tab = true
     * only nodes that carry it match, and with tab = false only nodes without it match. So
     * "Events" as a tab and "Events" as a page title are found separately.
     */
    private fun find(text: String, tab: Boolean = false) = nodes().firstOrNull {
        text in labels(it) && (SemanticsProperties.Selected in it.config) == tab
    }

    /**
     * Unlike ComposeProbe.await, this searches every window and does no explicit layout pass. It
     * depends on the 100 ms idle between lookups.
     */
    private fun await(text: String, tab: Boolean = false): SemanticsNode {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            find(text, tab)?.let { return it }
            check(System.currentTimeMillis() < end) { "'$text' not shown; screen: ${nodes().flatMap(::labels)}" }
            ComposeProbe.idle(100)
        }
    }

    /**
     * Polls the condition for up to 15 s. The failure message starts with what and then lists
     * every label on screen.
     */
    private fun awaitThat(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "$what; screen: ${nodes().flatMap(::labels)}" }
            ComposeProbe.idle(100)
        }
    }

    /**
     * Waits for the node, then runs its OnClick. A node with text but no click action fails.
     */
    private fun tap(text: String, tab: Boolean = false) = ComposeProbe.click(await(text, tab))

    // Lazy lists compose only what fits on screen, so the page is scrolled until a node showing
    // [text] alone (not, say, the mini player's song and artist) appears.
    private fun scrollTo(text: String): SemanticsNode {
        // Runs at most 30 rounds. Each round looks for a node whose labels are exactly the one
        // text. If there is none, it scrolls the first vertically scrollable node down by 400 and
        // idles 200 ms.
        repeat(30) {
            nodes().firstOrNull { labels(it).toSet() == setOf(text) }?.let { return it }
            nodes().firstOrNull { SemanticsProperties.VerticalScrollAxisRange in it.config }
                ?.let { it.config[SemanticsActions.ScrollBy].action!!(0f, 400f) }
            ComposeProbe.idle(200)
        }
        error("'$text' not found; screen: ${nodes().flatMap(::labels)}")
    }

    /**
     * Signs in directly through the container's AuthSession, skipping the sheet, with whatever
     * account properties app set.
     */
    private fun signIn() = runBlocking { container.authSession.signInWithGoogle() }

    /**
     * Substring match over every request the backend recorded since reset, for example "POST
     * /api/user/set-name" or "slug=eq.amahoro".
     */
    private fun requested(fragment: String) = Backend.server.requests.any { fragment in it }

    // --- issue 11: the shell ---

    @Test fun tabsSwitchBetweenHomeStationsEventsAndDownloads() = app {
        await("Welcome")
        tap("Stations", tab = true)
        await("Search stations")
        // Also waits for Welcome to disappear, so the next lookups can't hit a leftover home node.
        awaitThat("home left") { find("Welcome") == null }
        tap("Events", tab = true)
        await("Events")
        tap("Downloads", tab = true)
        await("No Downloads Yet")
        tap("Home", tab = true)
        await("Welcome")
    }

    @Test fun offlinePageFollowsConnectivity() = app {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(1)
        // Delivers onAvailable or onLost for the same network to every registered callback.
        fun connectivity(online: Boolean) = shadowOf(manager).networkCallbacks.forEach {
            if (online) it.onAvailable(network) else it.onLost(network)
        }
        val artist = scrollTo("Meddy Inyange")
        // With every backend call failing, the artist page can't load whatever connectivity
        // reports.
        Backend.server.failAll = true
        connectivity(online = false)
        ComposeProbe.click(artist)
        await("Connect to the internet to view artist details.")
        connectivity(online = true)
        // Once back online, the page shows Retry instead of the offline text, because the backend
        // still fails.
        await("Retry")
        assertNull(find("Connect to the internet to view artist details."))
        // Wi-Fi drops while mobile data stays connected: still online.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        // Only the first network is lost while the second stays available. After 500 ms the
        // offline text must still be absent.
        connectivity(online = false)
        ComposeProbe.idle(500)
        assertNull(find("Connect to the internet to view artist details."))
    }

    /**
     * Plays the same song before and after sign-in to show that isMix follows the signed-in state.
     * Waiting for recommendations to load means personalization has seen the sign-in before the
     * second play.
     */
    @Test fun signInStateReachesPlaybackAndPersonalization() = app("ada@example.com", "Ada Lovelace") {
        val song = runBlocking { container.catalogRepository.song("urukundo").song }
        container.playback.play(song)
        assertFalse("signed-out play starts no mix", container.playback.state.value.isMix)
        signIn()
        awaitThat("recommendations load") { container.personalization.recommendationState.value is LoadState.Loaded }
        container.playback.play(song)
        assertTrue("signed-in play starts a mix", container.playback.state.value.isMix)
        runBlocking { container.authSession.signOut() }
        // After sign-out, recommendations return to Idle, and isMix is checked again only after
        // that.
        awaitThat("personalization cleared") { container.personalization.recommendationState.value == LoadState.Idle }
        assertFalse(container.playback.state.value.isMix)
    }

    // --- issue 9: account ---

    @Test fun googleSignInAndSignOutThroughTheSheet() = app("ada@example.com", "Ada Lovelace") {
        tap("Sign in or open profile")
        tap("Continue with Google")
        // The greeting is the name from the googleName property followed by a wave.
        await("Ada Lovelace 👋")
        awaitThat("sheet closed") { find("Continue with Google") == null }
        tap("Sign in or open profile")
        await("ada@example.com")
        tap("Sign Out")
        await("Welcome")
        assertNull(container.authSession.user.value)
    }

    /**
     * With no account property, the first attempt shows the add-account help. With an account but
     * googleOneTap set to "false", it shows the not-configured message. Neither attempt signs
     * anyone in.
     */
    @Test fun googleSignInWithoutAccountOrConfiguration() = app {
        tap("Sign in or open profile")
        tap("Continue with Google")
        await("Add a Google account")
        tap("Got it")
        awaitThat("help closed") { find("Add a Google account") == null }
        System.setProperty("clerk.stub.googleAccount", "ada@example.com")
        System.setProperty("clerk.stub.googleOneTap", "false")
        tap("Continue with Google")
        await("Google sign-in is not configured for this Android build.")
        assertNull(container.authSession.user.value)
    }

    /**
     * No name property is set, so the signed-in account has no name and the prompt appears. The
     * field is the first node with SetText, and it is filled through that action instead of by
     * typing.
     */
    @Test fun signedInUserWithoutNameMustSetOne() = app("grace@example.com") {
        signIn()
        await("What is your name?")
        val field = nodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString("Grace Hopper"))
        tap("Continue")
        await("Grace Hopper 👋")
        assertNull(find("What is your name?"))
        assertTrue(requested("POST /api/user/set-name"))
        // A second nameless account, later in the same run, is asked too.
        runBlocking { container.authSession.signOut() }
        // Only the account changes. The name property was never set, so this account is nameless
        // too.
        System.setProperty("clerk.stub.googleAccount", "alan@example.com")
        signIn()
        await("What is your name?")
    }

    /**
     * Creates one like and one save through the repository before opening the profile. The
     * Playlists count of 1 is not set up by this test.
     */
    @Test fun profileCountsAndLibraryListsOpenTheirSongs() = app("ada@example.com", "Ada Lovelace") {
        signIn()
        runBlocking {
            container.libraryRepository.toggleLike("s1")
            container.libraryRepository.toggleSave("s2")
        }
        tap("Sign in or open profile")
        tap("Edit profile")
        val likes = await("Likes")
        await("Ada Lovelace") // the user's own name, as the sheet shows it
        // Each count node merges its number and its label, in that order.
        assertEquals(listOf("1", "Likes"), ComposeProbe.texts(likes))
        assertEquals(listOf("1", "Saves"), ComposeProbe.texts(await("Saves")))
        assertEquals(listOf("1", "Playlists"), ComposeProbe.texts(await("Playlists")))
        ComposeProbe.click(likes)
        tap("Urukundo")
        // Opening the song is confirmed by the backend request for its slug, not by the screen.
        awaitThat("liked song opened") { requested("slug=eq.urukundo") }
        openFromSheet("Saved songs")
        tap("Amahoro")
        awaitThat("saved song opened") { requested("slug=eq.amahoro") }
        openFromSheet("Playlists")
        tap("Café Soleil · Ariel Mukamana")
        awaitThat("playlist song opened") { requested("slug=eq.cafe-soleil") }
        openFromSheet("Edit profile")
        // scrollTo finds Sign out even if the lazy list hasn't composed it yet.
        ComposeProbe.click(scrollTo("Sign out"))
        await("Welcome")
        assertNull(container.authSession.user.value)
    }

    @Test fun followingAndHistoryListWhatTheAppKnows() = app("ada@example.com", "Ada Lovelace") {
        signIn()
        // Follows artist a1, and the Following list is expected to show that id as is. Each play
        // then gets 500 ms so it can reach the history.
        container.personalization.toggleFollow("a1")
        for (slug in listOf("amahoro", "urukundo")) {
            container.playback.play(runBlocking { container.catalogRepository.song(slug).song })
            ComposeProbe.idle(500)
        }
        openFromSheet("Following")
        await("a1")
        openFromSheet("History")
        tap("Amahoro")
        awaitThat("played song opened") { requested("slug=eq.amahoro") }
    }

    /**
     * Every sheet button is reached from Home, so the sheet opens the same way whatever page was
     * open before.
     */
    private fun openFromSheet(button: String) {
        tap("Home", tab = true)
        tap("Sign in or open profile")
        tap(button)
    }
}
