/*
 * Drives Compose screens under Robolectric without the ui-test library. It advances the main
 * looper in short steps, finds each window's Compose root and flattens its semantics tree into a
 * list. Nodes are matched by whole text or content-description entries. Callers first find a node
 * through byText, all or allWindows, then act on it with click, which runs the node's OnClick
 * action directly instead of sending touch events. await repeats layout, lookup and idling until
 * the text shows or time runs out.
 */
package rw.lyrica.music.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Minimal stand-in for compose ui-test (not served by this registry): walks the semantics tree. */
object ComposeProbe {
    /**
     * Advances the shadowed main looper in ms / 50 steps of 50 ms each, so 1000 gives 20 steps and
     * anything under 50 gives none. Between steps it sleeps 5 ms of real time, so work on real
     * threads gets time to post back.
     */
    fun idle(ms: Long = 1000) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 50).toInt()) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
    }

    /** Idles until [text] is on screen (network calls run on real threads), failing after [timeoutMs]. */
    fun await(activity: Activity, text: String, timeoutMs: Long = 15_000): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling alone doesn't lay out what only invalidated (nothing draws here), so lay out first.
            root(activity).measureAndLayoutForTest()
            byText(root(activity), text)?.let { return it }
            // The deadline is checked only after a lookup, so a text that appears at the last
            // moment is still found. The failure message lists every text on screen.
            if (System.currentTimeMillis() > end) error("'$text' not shown; screen: ${all(root(activity)).flatMap(::texts)}")
            idle(100)
        }
    }

    fun root(activity: Activity): ViewRootForTest = find(activity.window.decorView)
        ?: error("no Compose root in ${activity.window.decorView}")

    /**
     * Depth-first search that checks a view before its children and returns the first Compose root
     * it finds.
     */
    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    fun all(root: ViewRootForTest): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

    /** Texts and content descriptions. */
    fun labels(n: SemanticsNode): List<String> =
        texts(n) + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Dialogs and sheets have windows of their own, so every window's Compose root is searched, newest last. */
    fun allWindows(): List<SemanticsNode> {
        // Reads the platform's private list of every attached window's root view through
        // reflection. This includes dialogs and sheets, which live outside the activity's window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        return views.flatMap { roots(it as View) }.flatMap(::all)
    }

    /**
     * Matches a whole entry of the node's Text list, not a substring, and searches only the given
     * root's window.
     */
    fun byText(root: ViewRootForTest, text: String): SemanticsNode? = all(root).firstOrNull { text in texts(it) }

    fun isDisplayed(n: SemanticsNode): Boolean =
        n.layoutInfo.isPlaced && n.boundsInWindow.width > 0f && n.boundsInWindow.height > 0f

    fun click(n: SemanticsNode) {
        val action = n.config.getOrNull(SemanticsActions.OnClick) ?: error("node not clickable: ${texts(n)}")
        action.action!!.invoke()
    }

    /**
     * Draws the decor view into an ARGB bitmap of its current size and writes it as a PNG at
     * quality 100. It creates parent folders first. The view must already be laid out, because a
     * zero width or height makes bitmap creation throw.
     */
    fun screenshot(activity: Activity, file: File): File {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
