package rw.lyrica.music

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe

/**
 * Not a test: starts the app as a user opens it (the manifest's launcher activity), against the stub
 * backend on 127.0.0.1, prints the screen's texts and writes a screenshot.
 * Run: mvn -q test -Dtest=LaunchApp   (surefire's default includes skip it in a plain `mvn test`)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @Test fun run() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            ComposeProbe.idle(5000)
            scenario.onActivity { activity ->
                val out = File(System.getProperty("launch.out", "target/screenshots/launch.png"))
                ComposeProbe.screenshot(activity, out)
                println("Stub backend: ${Backend.server.baseUrl}")
                println("Screen texts: " + ComposeProbe.all(ComposeProbe.root(activity)).flatMap(ComposeProbe::texts))
                println("Screenshot: ${out.absolutePath}")
            }
        }
    }
}
