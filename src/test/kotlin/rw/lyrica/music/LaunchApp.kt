package rw.lyrica.music

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe

/**
 * Not a test: starts the app as a user opens it (the manifest's launcher activity), against the stub
 * backend on 127.0.0.1, prints the screen's texts and writes a screenshot.
 * Run: mvn -q test -Dtest=LaunchApp   (surefire's default includes skip it in a plain `mvn test`)
 */
@RunWith(LaunchApp.Runner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    /**
     * Robolectric's native graphics, which draw the screenshot, are used where they are known to load (x86_64);
     * elsewhere the app starts in the default graphics mode and no screenshot is written.
     */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(
        testClass.also { if (nativeGraphics) System.setProperty("robolectric.graphicsMode", "NATIVE") },
    )

    @Test fun run() {
        if (nativeGraphics) {
            // The native runtime looks up its java.nio classes on first use. The image loader's threads decode
            // together as the activity starts, and a lookup raced from two threads aborts the JVM, so one decode
            // on this thread does it first.
            val png = File.createTempFile("launch", ".png")
            png.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(png))
        }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            ComposeProbe.idle(5000)
            scenario.onActivity { activity ->
                println("Stub backend: ${Backend.server.baseUrl}")
                println("Screen texts: " + ComposeProbe.all(ComposeProbe.root(activity)).flatMap(ComposeProbe::texts))
                if (nativeGraphics) {
                    val out = File(System.getProperty("launch.out", "target/screenshots/launch.png"))
                    ComposeProbe.screenshot(activity, out)
                    println("Screenshot: ${out.absolutePath}")
                } else {
                    println("Screenshot: none (native graphics are not used on ${System.getProperty("os.arch")})")
                }
            }
        }
    }

    companion object {
        val nativeGraphics = System.getProperty("os.arch") in setOf("amd64", "x86_64")
    }
}
