/*
 * Starts app-wide services once per process. It builds the shared AppContainer lazily, initialises
 * Clerk, wires the PlaybackController into the container, creates notification channels and
 * registers two unique periodic OfflineSyncWorker jobs. onCreate must set container.playback
 * before any activity reads it.
 */
package rw.lyrica.music

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.clerk.api.Clerk
import java.util.concurrent.TimeUnit
import rw.lyrica.music.data.NotificationHelper
import rw.lyrica.music.data.OfflineSyncWorker
import rw.lyrica.music.playback.PlaybackController

open class LyricaApplication : Application(), Configuration.Provider {
    /**
     * Created on first access, which happens inside onCreate when playback is assigned.
     */
    val container: AppContainer by lazy { AppContainer(this) }

    // WorkManager initialises on demand from this configuration, so it is ready in onCreate.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Clerk is initialised only when the key literal is non-blank.
        if ("pk_live_CLERK_PUBLISHABLE_KEY".isNotBlank()) {
            Clerk.initialize(this, "pk_live_CLERK_PUBLISHABLE_KEY")
        }
        // Filling the lateinit playback here, before any activity starts, keeps
        // MainActivity.onStop from reading an unset property.
        container.playback = PlaybackController(
            context = this,
            auth = container.authSession,
            json = container.network.json,
            network = container.network,
            config = container.config,
            downloads = container.downloads,
            recommendations = container.recommendationsRepository,
            telemetry = container.telemetry,
        )
        NotificationHelper.createChannels(this)
        // KEEP leaves an already scheduled job with the same unique name untouched, so each launch
        // does not restart its six-hour period; this job runs only with a connected network.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "lyrica-offline-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<OfflineSyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
        // This second job has no network constraint and a 24-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "lyrica-offline-check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<OfflineSyncWorker>(24, TimeUnit.HOURS).build(),
        )
    }
}
