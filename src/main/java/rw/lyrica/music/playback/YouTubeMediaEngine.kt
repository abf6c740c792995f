/*
 * Plays a YouTube video inside a WebView and reports its state to a Kotlin listener. `load` builds
 * an HTML page around the IFrame player, and the page sends JSON messages through `window.Android`
 * to `Bridge`. `Bridge` moves each message to the main thread and passes it to `listener`. `play`,
 * `pause`, `seekTo` and `setVolume` run JavaScript only after the page reports ready. Before that
 * they only record the request, and `handleReady` applies it.
 */
package rw.lyrica.music.playback

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * Playback engine backed by a WebView embedding the YouTube IFrame player.
 * [view] is meant to be hosted in an AndroidView.
 */
class YouTubeMediaEngine(context: Context) {

    /**
     * Positions and durations arrive in milliseconds, and each callback runs on the main thread
     * through `mainHandler`.
     */
    interface Listener {
        fun onReady()
        fun onPlayingChanged(isPlaying: Boolean)
        fun onBufferingChanged(isBuffering: Boolean)
        fun onTimeUpdate(positionMs: Long, durationMs: Long)
        fun onError(code: Int, message: String?)
        fun onEnded()
    }

    var listener: Listener? = null

    /** The hosted WebView — embed via AndroidView. */
    val view: WebView = WebView(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        webChromeClient = WebChromeClient()
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the page start sound without a user tap, which the autoplay and `playVideo` calls
        // rely on.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.loadsImagesAutomatically = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // The name "Android" must match `window.Android` in the page's `post` function.
        addJavascriptInterface(Bridge(), "Android")
    }

    /**
     * `JavascriptInterface` calls arrive off the main thread, so bridge messages and WebView loads
     * are posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Player page; it reports player events to [Bridge] through window.Android.
    private fun html(videoId: String, start: Int): String = """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
<style>
html,body { margin:0; width:100%; height:100%; background:#000; overflow:hidden; }
#player { width:100%; height:100%; }
</style>
</head>
<body>
<div id="player"></div>
<script src="https://www.youtube.com/iframe_api"></script>
<script>
var player = null, ready = false;
function post(o) { window.Android.postMessage(JSON.stringify(o)); }
function onYouTubeIframeAPIReady() {
  player = new YT.Player('player', {
    videoId: ${JSONObject.quote(videoId)},
    width: '100%',
    height: '100%',
    playerVars: {
      start: $start,
      autoplay: 1,
      controls: 0,
      disablekb: 1,
      playsinline: 1,
      fs: 0,
      rel: 0,
      modestbranding: 1,
      iv_load_policy: 3,
      origin: '$ORIGIN'
    },
    events: {
      onReady: function(e) { ready = true; post({t: 'ready'}); setInterval(poll, 250); },
      onStateChange: function(e) {
        post({t: 'playing', playing: e.data === 1});
        post({t: 'buffering', buffering: e.data === 3});
        if (e.data === 0) post({t: 'end'});
      },
      onError: function(e) { post({t: 'error', code: e.data, msg: e.message || ''}); }
    }
  });
}
function poll() {
  if (!player || typeof player.getCurrentTime !== 'function') return;
  post({t: 'time', pos: player.getCurrentTime() || 0, dur: player.getDuration() || 0});
}
</script>
</body>
</html>
    """.trimIndent()

    /**
     * Each message is a JSON object whose "t" field selects the event, and any other value of "t"
     * is ignored.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(payload: String) {
            // Moving to the main thread keeps `listener` calls and `jsReady` and the pending
            // fields on one thread.
            mainHandler.post {
                try {
                    val json = JSONObject(payload)
                    // A missing "t" reads as an empty string, which matches no branch. Time values
                    // go from seconds to rounded milliseconds, so 12.3456 becomes 12346.
                    when (json.optString("t")) {
                        "ready" -> {
                            Log.d(TAG, "bridge: ready")
                            // Runs before `onReady`, so the listener already sees the pending
                            // volume, seek and play state applied.
                            handleReady()
                            listener?.onReady()
                        }
                        "playing" -> listener?.onPlayingChanged(json.optBoolean("playing"))
                        "buffering" -> listener?.onBufferingChanged(json.optBoolean("buffering"))
                        "time" -> listener?.onTimeUpdate(
                            (json.optDouble("pos") * 1000).roundToLong(),
                            (json.optDouble("dur") * 1000).roundToLong(),
                        )
                        "error" -> {
                            Log.d(TAG, "bridge: error ${json.optInt("code")} ${json.optString("msg")}")
                            // A blank message is passed on as null.
                            listener?.onError(json.optInt("code"), json.optString("msg").ifBlank { null })
                        }
                        "end" -> {
                            Log.d(TAG, "bridge: ended")
                            listener?.onEnded()
                        }
                    }
                } catch (e: Exception) {
                    // Covers malformed JSON and a NaN time, which `roundToLong` rejects. The
                    // message is logged and dropped.
                    Log.w(TAG, "Bad bridge payload: $payload", e)
                }
            }
        }
    }

    /**
     * Stays false from each `load` until the page posts "ready".
     */
    private var jsReady = false
    /**
     * The play state wanted once the player is ready.
     */
    private var pendingPlay = false
    /**
     * A seek target in seconds, waiting to be applied on ready.
     */
    private var pendingSeek: Double? = null
    /**
     * Kept in the range 0 to 1 and scaled to the player's 0 to 100.
     */
    private var volume = 1f

    /**
     * Truncates to whole seconds, so 90500 ms gives 90 and a negative value gives 0. It also
     * resets volume and pending state for the new page.
     */
    fun load(videoId: String, startMs: Long, autoplay: Boolean) {
        val startSeconds = (startMs / 1000).toInt().coerceAtLeast(0)
        volume = 1f
        pendingPlay = autoplay
        pendingSeek = null
        jsReady = false
        Log.d(TAG, "load videoId=$videoId start=$startSeconds autoplay=$autoplay")
        mainHandler.post {
            // The base URL gives the page an https origin that matches the `origin` player
            // variable.
            view.loadDataWithBaseURL(BASE_URL, html(videoId, startSeconds), "text/html", "UTF-8", null)
        }
    }

    fun play() {
        pendingPlay = true
        // Before ready, only `pendingPlay` is recorded.
        if (jsReady) eval("player.playVideo()")
    }

    fun pause() {
        pendingPlay = false
        if (jsReady) eval("player.pauseVideo()")
    }

    fun seekTo(positionMs: Long) {
        // Converts to fractional seconds, so 61500 ms gives 61.5.
        pendingSeek = positionMs / 1000.0
        if (jsReady) eval("player.seekTo(${positionMs / 1000.0}, true)")
    }

    fun setVolume(value: Float) {
        // A value of 1.4 becomes 1, and 0.25 reaches the player as 25.
        volume = value.coerceIn(0f, 1f)
        if (jsReady) eval("player.setVolume(Math.round(${volume} * 100))")
    }

    /**
     * Teardown runs on the main thread. Loading about:blank replaces the player page before the
     * WebView is destroyed.
     */
    fun release() {
        mainHandler.post {
            view.stopLoading()
            view.loadUrl("about:blank")
            view.destroy()
        }
    }

    /**
     * Applies volume first, then any seek, then play or pause.
     */
    private fun handleReady() {
        jsReady = true
        // Re-apply state gathered while the page was loading.
        eval("player.setVolume(Math.round(${volume} * 100))")
        pendingSeek?.let {
            pendingSeek = null
            eval("player.seekTo($it, true)")
        }
        if (pendingPlay) {
            pendingPlay = false
            eval("player.playVideo()")
        } else {
            // An explicit pause overrides the page's `autoplay: 1` when playback was not
            // requested.
            eval("player.pauseVideo()")
        }
    }

    private fun eval(script: String) {
        // The script's result is discarded.
        view.evaluateJavascript(script, null)
    }

    private companion object {
        const val TAG = "YouTubeMediaEngine"
        const val BASE_URL = "https://app-host.example/"
        /**
         * The same host as `BASE_URL`, without the trailing slash.
         */
        const val ORIGIN = "https://app-host.example"
    }
}
