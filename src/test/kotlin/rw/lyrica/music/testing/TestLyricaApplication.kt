package rw.lyrica.music.testing

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import rw.lyrica.music.LyricaApplication
import rw.lyrica.music.playback.PlaybackService

/**
 * The host's part under Robolectric (named in robolectric.properties), done before the real onCreate:
 * the app's settings point at the stub backend, bindService reaches PlaybackService, and WorkManager
 * runs its work on the calling thread.
 */
class TestLyricaApplication : LyricaApplication() {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setExecutor(Executor { it.run() }).build()

    override fun onCreate() {
        Backend.applySettings()
        val component = ComponentName(this, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        // The previous test's service is destroyed first, so its MediaSession id is free again.
        service?.destroy()
        val controller = Robolectric.buildService(PlaybackService::class.java, intent).create()
        service = controller
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent))
        super.onCreate()
    }

    companion object {
        private var service: ServiceController<PlaybackService>? = null
    }
}
