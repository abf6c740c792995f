package rw.lyrica.music.ui.components

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shows a web video's fullscreen view over the activity's window. isFullscreen is Compose state,
 * so a BackHandler can follow it. Without an activity, fullscreen requests are declined.
 */
class FullscreenVideoChromeClient(private val activity: Activity?) : WebChromeClient() {
    var isFullscreen by mutableStateOf(false)
        private set
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        val decor = activity?.window?.decorView as? FrameLayout
        if (decor == null || customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        decor.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        isFullscreen = true
    }

    override fun onHideCustomView() = hideCustomView()

    /** Leaves fullscreen; does nothing when not fullscreen. */
    fun hideCustomView() {
        val view = customView ?: return
        (activity?.window?.decorView as? FrameLayout)?.removeView(view)
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        isFullscreen = false
    }
}
