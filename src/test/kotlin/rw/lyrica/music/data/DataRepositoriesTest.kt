/*
 * Exercises the repositories held by the application's container against the stub backend, one
 * data-layer job per test. Each test checks both the returned models and the request lines the
 * stub logged, read through logged(), to show which calls reached the network and which were held
 * back by sign-in, HTTPS or catalog mode. configWith builds an AppConfig from a briefly overridden
 * system property, so a test can aim a repository at a plain-HTTP or failing endpoint.
 */
package rw.lyrica.music.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rw.lyrica.music.LyricaApplication
import rw.lyrica.music.data.model.CatalogSearchHit
import rw.lyrica.music.data.model.LyricLine
import rw.lyrica.music.data.model.SocialLink
import rw.lyrica.music.data.model.StationSort
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.InvalidConfigurationException
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.TestLyricaApplication

/** The data layer's jobs, through the app's own repositories against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestLyricaApplication::class, sdk = [35])
class DataRepositoriesTest {
    /**
     * Getters, not stored values, so each access reads the application and container Robolectric
     * set up for the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<LyricaApplication>()
    private val c get() = app.container
    private val server get() = Backend.server

    /**
     * Runs before each test so the request counts checked through logged() start from the stub
     * server's reset state.
     */
    @Before fun reset() = server.reset()

    /**
     * Matches a substring anywhere in a logged request line, so a path fragment and a query
     * fragment such as limit=100 both work.
     */
    private fun logged(part: String) = server.requests.filter { part in it }

    /** An AppConfig built while one setting has another value. */
    private fun configWith(key: String, value: String): AppConfig {
        // The previous value is restored in finally even if construction throws; a key that was
        // unset before is cleared rather than set.
        val old = System.getProperty(key)
        System.setProperty(key, value)
        try {
            // The property is overridden only while AppConfig is constructed, so the returned
            // config keeps the override after the property is restored.
            return AppConfig()
        } finally {
            if (old == null) System.clearProperty(key) else System.setProperty(key, old)
        }
    }

    /**
     * The stub server's address with http in place of https; repositories built on it are expected
     * to refuse before logging any request.
     */
    private val insecureApi get() = configWith("lyrica.lyricaApiUrl", server.baseUrl.replace("https:", "http:"))

    @Test fun eventsUpcomingThenBySlugThenByIdThroughFullList() = runBlocking<Unit> {
        val events = c.eventsRepository
        // Past and unpublished events are left out; one still running counts as upcoming.
        assertEquals(listOf("festival-week", "lyrica-live-kigali"), events.upcomingEvents(2).map { it.slug })
        // Two past events are older than every upcoming one; they don't crowd out a limit of one.
        assertEquals(listOf("festival-week"), events.upcomingEvents(1).map { it.slug })
        // A slug lookup is answered without any request asking for limit=100; only the id lookup
        // below falls back to the full list, with exactly one such request.
        assertEquals("Gospel Night", events.event("gospel-night")?.title)
        assertTrue(logged("limit=100").isEmpty())
        assertEquals("lyrica-live-kigali", events.event("e1")?.slug)
        assertEquals(1, logged("limit=100").size)
        assertTrue(runCatching { events.event("nowhere") }.isFailure)
    }

    @Test fun stationsSortSearchCatalogModeAndLikeNeedsToken() = runBlocking<Unit> {
        val stations = c.stationsRepository
        assertEquals(
            listOf("global-grooves", "kigali-hits", "sunday-gospel"),
            stations.stations(StationSort.POPULAR).stations.map { it.slug },
        )
        assertEquals(listOf("sunday-gospel"), stations.stations(search = "gospel").stations.map { it.slug })
        assertEquals(listOf("kigali-nights"), stations.stationSongs("global-grooves").songs.map { it.slug })
        // The same repository instance reads the mode on each call, so global-grooves goes from
        // one song in rwanda mode to three in worldwide mode.
        c.catalogModeStore.mode = "worldwide"
        assertEquals(
            listOf("city-pulse", "savannah-drive", "kigali-nights"),
            stations.stationSongs("global-grooves").songs.map { it.toSong().slug },
        )
        // Signed out, toggleLike throws with a message asking to sign in and sends no /like
        // request at all.
        val signedOut = runCatching { stations.toggleLike("sunday-gospel") }.exceptionOrNull()
        assertTrue(signedOut?.message.orEmpty().contains("Sign in"))
        assertTrue(logged("/like").isEmpty())
        Backend.signIn()
        // Signed in, the returned station carries the server's liked flag and count, and a fresh
        // station() read agrees with it.
        val liked = stations.toggleLike("sunday-gospel")
        assertTrue(liked.isLiked)
        assertEquals(13, liked.likeCount)
        assertTrue(stations.station("sunday-gospel").station.isLiked)
    }

    @Test fun libraryTogglesTakeServerStateAndNeedHttpsAndToken() = runBlocking<Unit> {
        val library = c.libraryRepository
        assertTrue(runCatching { library.toggleLike("s1") }.exceptionOrNull() is SecurityException)
        Backend.signIn()
        // Signed in but on an http API URL, songState throws InvalidConfigurationException and no
        // /api/library request is logged.
        val insecure = WebLibraryRepository(insecureApi, c.authSession, c.network)
        assertTrue(runCatching { insecure.songState("s1") }.exceptionOrNull() is InvalidConfigurationException)
        assertTrue(logged("/api/library").isEmpty())
        // Each toggle returns the new server state: like goes true, save goes true, like again
        // goes false, leaving liked false and saved true.
        assertEquals(SongPreferenceState(liked = false, saved = false), library.songState("s1"))
        assertTrue(library.toggleLike("s1"))
        assertTrue(library.toggleSave("s1"))
        assertFalse(library.toggleLike("s1"))
        assertEquals(SongPreferenceState(liked = false, saved = true), library.songState("s1"))
        // Following returns the followed flag and count from the server, and artistState reads
        // back the same pair.
        assertEquals(ArtistFollowState(true, 13), library.toggleFollow("a1"))
        assertEquals(ArtistFollowState(true, 13), library.artistState("a1"))
    }

    @Test fun recommendationsAndMixClampCountsAndTrimIds() = runBlocking<Unit> {
        Backend.signIn()
        val recs = c.recommendationsRepository
        // A count of 0 still returns one song, and a count of 80 goes out as count=50 with the
        // rwanda mode, in exactly one request.
        assertEquals(1, recs.recommendations(0).songs.size)
        recs.recommendations(80)
        assertEquals(1, logged("/v1/recommendations?count=50&catalog_mode=rwanda").size)
        // Only the first 5,000 excluded ids and the last 10 recent ones go out, so s2 and s3 come back.
        val mix = recs.mix(null, "s1", "s1", List(5000) { "x$it" } + "s2", listOf("s3") + List(10) { "y$it" }, 20)
        assertEquals(setOf("s2", "s3", "s4", "s5", "s6"), mix.songs.map { it.id }.toSet())
        assertFalse(mix.cycleReset)
        assertEquals(1, recs.mix(mix.mixId, "s1", "s1", emptyList(), emptyList(), 0).songs.size)
    }

    @Test fun profileSummaryReadsArtistAsObjectOrArray() = runBlocking<Unit> {
        Backend.signIn()
        c.libraryRepository.toggleLike("s4")
        val summary = c.profileRepository.fetchSummary()
        assertEquals("ada@example.com", summary.profile.email)
        assertEquals(1, summary.counts.likes)
        assertEquals("Bruce Umuhanzi", summary.likedSongs.single().song?.artist?.name)
        // A hand-written summary whose song artist is a JSON array rather than an object; the
        // decoder takes the artist from the array's only entry, slug a.
        val listed = """{"profile":{"id":"u","email":"e"},"counts":{},"savedSongs":[{"created_at":"t",""" +
            """"song":{"id":"s","title":"T","slug":"t","artist":[{"name":"A","slug":"a"}]}}]}"""
        assertEquals("a", c.network.json.decodeFromString(ProfileSummary.serializer(), listed).savedSongs[0].song?.artist?.slug)
    }

    @Test fun catalogModeSyncStoresFirstAndTalksOnlySignedInOverHttps() = runBlocking<Unit> {
        val sync = c.catalogModeSync
        sync.persist("worldwide")
        assertEquals("worldwide", sync.restore())
        Backend.signIn()
        val insecure = CatalogModeSync(insecureApi, c.authSession, c.network, c.catalogModeStore)
        insecure.persist("rwanda")
        assertEquals("rwanda", insecure.restore())
        // No catalog-mode request has gone out so far: the signed-out calls and the
        // http-configured ones stayed local, though both wrote the shared store.
        assertTrue(logged("catalog-mode").isEmpty())
        // Signed in over HTTPS, persist reaches the server; the store is then set to rwanda
        // without telling it.
        sync.persist("worldwide")
        c.catalogModeStore.mode = "rwanda"
        // restore prefers the server's worldwide over the store's rwanda and writes it back into
        // the store.
        assertEquals("worldwide", sync.restore())
        assertEquals("worldwide", c.catalogModeStore.mode)
        // With every server call failing, persist still stores locally and restore falls back to
        // the stored value.
        server.failAll = true
        sync.persist("rwanda")
        assertEquals("rwanda", c.catalogModeStore.mode)
        assertEquals("rwanda", sync.restore())
    }

    @Test fun homeListsTrendingFeaturedArtistsAndNewReleases() = runBlocking<Unit> {
        // Rwanda mode leaves out the worldwide-only songs and so their artist.
        val local = c.catalogRepository.home()
        assertEquals(listOf("kigali-nights", "urukundo", "amahoro", "imana-ishimwe", "cafe-soleil", "ijuru"), local.trending.map { it.slug })
        assertEquals(listOf("bruce-umuhanzi", "meddy-inyange", "ariel-mukamana"), local.featuredArtists.map { it.slug })
        assertEquals(listOf("ijuru", "cafe-soleil", "kigali-nights"), local.newReleases.take(3).map { it.slug })
        // Switching the store to worldwide changes the next home() call: the two worldwide-only
        // songs lead trending, their artist Nova Lights leads featured artists, and savannah-drive
        // leads new releases.
        c.catalogModeStore.mode = "worldwide"
        val home = c.catalogRepository.home()
        assertEquals(
            listOf("city-pulse", "savannah-drive", "kigali-nights", "urukundo", "amahoro", "imana-ishimwe", "cafe-soleil", "ijuru"),
            home.trending.map { it.slug },
        )
        assertEquals("Nova Lights", home.trending[0].artistName)
        assertEquals(listOf("nova-lights", "bruce-umuhanzi", "meddy-inyange", "ariel-mukamana"), home.featuredArtists.map { it.slug })
        assertEquals(listOf("savannah-drive", "ijuru", "cafe-soleil"), home.newReleases.take(3).map { it.slug })
    }

    @Test fun songWithTimedLyricsAndWithoutAndMoreByArtist() = runBlocking<Unit> {
        val repo = c.catalogRepository
        val detail = repo.song("urukundo")
        assertEquals("meddy-inyange", detail.song.artistSlug)
        val lines = detail.lyrics!!.lines
        assertEquals(LyricLine(null, null, "[Verse 1]", true), lines[0])
        assertEquals(LyricLine(2.0, 6.0, "Urukundo rwawe"), lines[1])
        assertEquals(LyricLine(12.0, 16.0, "Ndagukunda"), lines[4])
        // Its timing entry names other text, so the line stays untimed.
        assertEquals(LyricLine(null, null, "Ndagukunda cyane"), lines[5])
        // A song without lyrics gives null, not an empty lyrics object.
        assertNull(repo.song("amahoro").lyrics)
        assertEquals(listOf("urukundo", "amahoro"), repo.songsForArtist(repo.artist("meddy-inyange")).map { it.slug })
    }

    @Test fun artistSocialLinksFromListOrObject() = runBlocking<Unit> {
        val repo = c.catalogRepository
        assertEquals(
            listOf(SocialLink("Instagram", "https://instagram.example/meddy"), SocialLink("YouTube", "https://youtube.example/@meddy")),
            repo.artist("meddy-inyange").socialLinks,
        )
        assertEquals(listOf("Twitter", "Spotify"), repo.artist("bruce-umuhanzi").socialLinks.map { it.label })
        assertTrue(runCatching { repo.artist("nobody") }.isFailure)
    }

    @Test fun searchThroughWorkerThenFallbackWhenWorkerFails() = runBlocking<Unit> {
        val found = c.catalogRepository.search("cafe")
        assertEquals(listOf("cafe-soleil"), found.songs.map { it.slug })
        assertEquals(CatalogSearchHit.SongHit(found.songs[0]), found.topResults.first())
        assertEquals("Café Soleil", found.suggestions.first().label)
        assertEquals(1, logged("/v1/search?q=cafe&catalog_mode=rwanda").size)
        assertTrue(logged("/rest/v1/").isEmpty())
        // A second repository whose recommendations API URL points at a /down path on the stub
        // server, so its worker search fails and it falls back.
        val fallback = SupabaseCatalogRepository(
            configWith("lyrica.recommendationsApiUrl", "${server.baseUrl}/down"), c.network, c.catalogModeStore,
        )
        // Maps each top result to its song slug, or else to its artist slug; any other hit type
        // fails the cast.
        suspend fun top(query: String) = fallback.search(query).topResults.map {
            (it as? CatalogSearchHit.SongHit)?.song?.slug ?: (it as CatalogSearchHit.ArtistHit).artist.slug
        }
        // Case and diacritics are ignored; exact beats prefix beats substring.
        assertEquals(listOf("cafe-soleil"), top("CAFE"))
        assertEquals(listOf("urukundo", "amahoro", "meddy-inyange"), top("inyange"))
        assertEquals(listOf("kigali-nights", "meddy-inyange"), top("kigali"))
        assertEquals(listOf("nova-lights"), top("nova")) // Rwanda mode: not the artist's worldwide-only songs
        // Four top() calls, four logged /down requests: each search tries the worker once before
        // falling back.
        assertEquals(4, logged("/down/v1/search").size)
    }

    @Test fun catalogModeStoredAndReadBack() = runBlocking<Unit> {
        val repo = c.catalogRepository
        // The mode is persisted: a fresh CatalogModeStore on the same application reads worldwide,
        // and the worldwide search finds city-pulse.
        repo.setCatalogMode("worldwide")
        assertEquals("worldwide", repo.catalogMode())
        assertEquals("worldwide", CatalogModeStore(app).mode)
        assertEquals(listOf("city-pulse"), repo.search("city pulse").songs.map { it.slug })
        // Capitalized Worldwide is not taken as worldwide: the mode reads back as rwanda and city
        // pulse is no longer found.
        repo.setCatalogMode("Worldwide")
        assertEquals("rwanda", repo.catalogMode())
        assertTrue(repo.search("city pulse").songs.isEmpty())
    }
}
