package rw.lyrica.music.testing

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.Executor
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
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
        forgetPreviousTest()
        val component = ComponentName(this, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        // The previous test's service is destroyed first, so its MediaSession id is free again.
        service?.destroy()
        val controller = Robolectric.buildService(PlaybackService::class.java, intent).create()
        service = controller
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent))
        super.onCreate()
    }

    /**
     * Robolectric keeps one class loader for all tests, so process-wide singletons would hand this test the
     * previous test's WorkManager (database, workers bound to the old app) and DataStores (old files, old data).
     */
    private fun forgetPreviousTest() {
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        for (owner in listOf("rw.lyrica.music.playback.PlaybackControllerKt", "rw.lyrica.music.data.DownloadRepositoryKt")) {
            for (field in Class.forName(owner).declaredFields.filter { it.name.endsWith("Store\$delegate") }) {
                val delegate = field.apply { isAccessible = true }.get(null)
                delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            }
        }
        // Compose's AndroidUiDispatcher.Main lives as long as the JVM. A dispatch it posted just before
        // Robolectric dropped the previous test's main-looper queue never runs, and while its flags say
        // one is scheduled it posts no other, so no state change would reach the screen again.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(ui, false)
        }
        ui.dispatch(EmptyCoroutineContext, Runnable {})
    }

    companion object {
        private var service: ServiceController<PlaybackService>? = null
    }
}
