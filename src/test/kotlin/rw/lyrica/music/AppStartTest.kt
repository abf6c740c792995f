/*
 * Checks under Robolectric that the application starts with a playback controller in its
 * container, that the offline sync and check jobs are each queued once as unique work, and that
 * MainActivity, once Compose has idled, shows all four tab labels.
 */
package rw.lyrica.music

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rw.lyrica.music.testing.ComposeProbe

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun appStartsWithGraphSyncScheduleAndTabs() {
        val app = ApplicationProvider.getApplicationContext<LyricaApplication>()
        assertNotNull(app.container.playback)
        val work = WorkManager.getInstance(app)
        // Each unique name must map to exactly one WorkInfo that is enqueued or running; the name
        // is passed as the assertion message so a failure says which job.
        for (name in listOf("lyrica-offline-sync", "lyrica-offline-check")) {
            val infos = work.getWorkInfosForUniqueWork(name).get()
            assertEquals(name, 1, infos.size)
            assertEquals(name, true, infos[0].state == WorkInfo.State.ENQUEUED || infos[0].state == WorkInfo.State.RUNNING)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ComposeProbe.idle(3000)
            scenario.onActivity { activity ->
                val root = ComposeProbe.root(activity)
                for (tab in listOf("Home", "Stations", "Events", "Downloads")) {
                    assertNotNull("$tab tab missing", ComposeProbe.byText(root, tab))
                }
            }
        }
    }
}
