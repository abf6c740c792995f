/*
 * Turns a catalog video link into a playable source and shows it with one of two players.
 * resolveCatalogVideoSource sends recognized YouTube links to a YouTube variant holding an
 * 11-character ID, and any other http(s) link to a Direct variant. CatalogVideoPlayer then shows
 * either an embedded WebView page or a Media3 ExoPlayer view. Each player is built inside remember
 * and torn down in a DisposableEffect.
 */
package rw.lyrica.music.ui.components

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.net.URI
import java.util.Locale

/**
 * Used with matches, so the whole ID must be exactly 11 letters, digits, underscores or hyphens.
 */
private val youtubeIDPattern = Regex("""[A-Za-z0-9_-]{11}""")
private val youtubeHosts = setOf(
    "youtube.com",
    "m.youtube.com",
    "music.youtube.com",
    "youtube-nocookie.com",
)

fun resolveCatalogVideoSource(rawValue: String): CatalogVideoSource? {
    val trimmed = rawValue.trim()
    // Malformed strings make URI throw, and runCatching turns that into null.
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
    // Relative links with no scheme, and other schemes, are rejected.
    if (uri.scheme !in setOf("http", "https")) return null

    val host = uri.host?.lowercase(Locale.ROOT)?.removePrefix("www.") ?: return null
    val videoID = when (host) {
        "youtu.be" -> uri.path.split("/").firstOrNull { it.isNotBlank() }
        in youtubeHosts -> youtubeID(uri)
        else -> return CatalogVideoSource.Direct(trimmed)
    }
    return videoID?.takeIf { youtubeIDPattern.matches(it) }
        ?.let(CatalogVideoSource::YouTube)
}

@Composable
fun CatalogVideoPlayer(
    source: CatalogVideoSource,
    modifier: Modifier = Modifier,
) {
    when (source) {
        is CatalogVideoSource.YouTube -> YouTubeVideoPlayer(source.videoID, modifier)
        is CatalogVideoSource.Direct -> NativeVideoPlayer(source.url, modifier)
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun YouTubeVideoPlayer(
    videoID: String,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val fullscreen = remember(activity) { FullscreenVideoChromeClient(activity) }
    val webView = remember(fullscreen) {
        WebView(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            webViewClient = WebViewClient()
            webChromeClient = fullscreen
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = true
            settings.loadsImagesAutomatically = true
        }
    }

    // Consumes back presses only while a custom fullscreen view is shown.
    BackHandler(enabled = fullscreen.isFullscreen) {
        fullscreen.hideCustomView()
    }

    // Fullscreen is hidden, loading is stopped and a blank page is loaded before destroy.
    DisposableEffect(webView) {
        onDispose {
            fullscreen.hideCustomView()
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.destroy()
        }
    }

    AndroidView(
        factory = { webView },
        modifier = modifier.background(Color.Black),
        update = { view ->
            // Reload the embed page only when the shown video changes
            if (view.tag != videoID) {
                // The tag records the last loaded ID, so recompositions with the same ID skip the
                // reload.
                view.tag = videoID
                // The fixed base URL matches the origin parameter in the iframe src.
                view.loadDataWithBaseURL(
                    "https://app.example/",
                    youtubeEmbedHTML(videoID),
                    "text/html",
                    "UTF-8",
                    null,
                )
            }
        },
    )
}

private fun Context.findActivity(): Activity? {
    var current = this
    while (current !is Activity) {
        // Unwraps ContextWrapper layers until an Activity appears, and returns null at a context
        // that is neither.
        current = (current as? ContextWrapper)?.baseContext ?: return null
    }
    return current
}

/** Extracts the video ID from /watch?v=…, /shorts/… and /embed/… paths. */
private fun youtubeID(uri: URI): String? =
    when (uri.path.split("/").filter(String::isNotBlank).firstOrNull()) {
        "watch" -> uri.rawQuery
            ?.split("&")
            ?.firstNotNullOfOrNull { parameter ->
                val parts = parameter.split("=", limit = 2)
                // Takes the first "v" parameter. For example, the query
                // "feature=share&v=abcdefghijk" yields "abcdefghijk". A parameter without "="
                // gives no value, and the search moves on.
                parts.getOrNull(1)?.takeIf { parts.firstOrNull() == "v" }
            }
        "shorts", "embed" -> uri.path.split("/").filter(String::isNotBlank).getOrNull(1)
        else -> null
    }

/**
 * The script sets the iframe height in pixels from the window's inner height. It repeats this
 * after one frame, after 100 ms and on each resize, so the player fills the WebView as its size
 * settles.
 */
fun youtubeEmbedHTML(videoID: String): String =
    """
    <!doctype html>
    <html>
      <head>
        <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
        <style>
          html,body { margin:0; width:100%; background:#000; overflow:hidden; }
          iframe { position:fixed; inset:0; width:100%; border:0; }
        </style>
      </head>
      <body>
        <iframe
          src="https://www.youtube-nocookie.com/embed/$videoID?playsinline=1&amp;rel=0&amp;modestbranding=1&amp;enablejsapi=1&amp;origin=https%3A%2F%2Fapp.example"
          allow="accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture"
          allowfullscreen
          referrerpolicy="strict-origin-when-cross-origin">
        </iframe>
        <script>
          (() => {
            const resizePlayer = () => {
              const height = window.innerHeight || document.documentElement.clientHeight;
              const value = height + "px";
              document.documentElement.style.height = value;
              document.body.style.height = value;
              document.querySelector("iframe").style.height = value;
            };
            resizePlayer();
            requestAnimationFrame(resizePlayer);
            setTimeout(resizePlayer, 100);
            window.addEventListener("resize", resizePlayer);
          })();
        </script>
      </body>
    </html>
    """.trimIndent()

@Composable
private fun NativeVideoPlayer(
    url: String,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // A new url builds and prepares a fresh player, and the DisposableEffect below releases the
    // old one.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }

    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    AndroidView(
        factory = {
            PlayerView(it).apply {
                this.player = player
                useController = true
            }
        },
        // A new url remembers a new player, so the view is handed the new one.
        update = { it.player = player },
        modifier = modifier.background(Color.Black),
    )
}
