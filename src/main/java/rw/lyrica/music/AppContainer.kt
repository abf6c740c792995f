/*
 * Builds the app's single object graph. One AppConfig, NetworkClient, CatalogModeStore and
 * ClerkAuthSession are created first and passed to every repository, sync helper and telemetry
 * object that needs them, so all of them share the same configuration, HTTP client, stored catalog
 * mode and sign-in state. The PlaybackController is the one dependency filled in later, by the
 * Application, after this constructor returns.
 */
package rw.lyrica.music

import android.content.Context
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.auth.ClerkAuthSession
import rw.lyrica.music.data.ApiEventsRepository
import rw.lyrica.music.data.ApiProfileRepository
import rw.lyrica.music.data.ApiStationsRepository
import rw.lyrica.music.data.CatalogModeStore
import rw.lyrica.music.data.CatalogModeSync
import rw.lyrica.music.data.CatalogRepository
import rw.lyrica.music.data.EventsRepository
import rw.lyrica.music.data.ProfileRepository
import rw.lyrica.music.data.StationsRepository
import rw.lyrica.music.data.SupabaseCatalogRepository
import rw.lyrica.music.data.WebLibraryRepository
import rw.lyrica.music.data.WebPlaybackTelemetry
import rw.lyrica.music.data.WorkManagerDownloadRepository
import rw.lyrica.music.data.WorkerRecommendationsRepository
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.PersonalizationController

/** Central dependency graph for the Android app. */
class AppContainer(context: Context) {
    val config = AppConfig()
    val network = NetworkClient()
    val catalogModeStore = CatalogModeStore(context)
    val authSession: AuthSession = ClerkAuthSession()
    /**
     * Properties initialise top to bottom, so each one may use only those declared above it; keep
     * new entries below their dependencies.
     */
    val catalogModeSync = CatalogModeSync(config, authSession, network, catalogModeStore)
    val catalogRepository: CatalogRepository = SupabaseCatalogRepository(config, network, catalogModeStore)
    val recommendationsRepository = WorkerRecommendationsRepository(config, authSession, network, catalogModeStore)
    val libraryRepository = WebLibraryRepository(config, authSession, network)
    /**
     * Combines the recommendations and library repositories built just above into one controller.
     */
    val personalization = PersonalizationController(recommendationsRepository, libraryRepository)
    /**
     * Downloads reuse the network client's shared json instance and the catalog repository instead
     * of creating their own.
     */
    val downloads = WorkManagerDownloadRepository(context, network.json, catalogRepository, config, authSession, network)
    val telemetry = WebPlaybackTelemetry(config, authSession, network)
    val stationsRepository: StationsRepository = ApiStationsRepository(config, network, authSession, catalogModeStore)
    val eventsRepository: EventsRepository = ApiEventsRepository(config, network)
    val profileRepository: ProfileRepository = ApiProfileRepository(config, network, authSession)

    /**
     * Set by the Application after construction.
     */
    lateinit var playback: PlaybackController
}
