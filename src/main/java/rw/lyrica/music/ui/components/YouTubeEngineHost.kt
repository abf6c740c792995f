package rw.lyrica.music.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.playback.YouTubeMediaEngine

@Composable
fun YouTubeEngineHost(
    controller: PlaybackController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // A new context creates a new engine.
    val engine = remember(context) { YouTubeMediaEngine(context) }

    // Keyed on the engine, so a new engine is attached only after the old one is detached and
    // released.
    DisposableEffect(engine) {
        controller.attachYouTubeEngine(engine)
        onDispose {
            controller.detachYouTubeEngine()
            // Detach comes first so the controller stops referring to the engine before it is
            // released.
            engine.release()
        }
    }

    // The engine's view must be attached to the layout, but is kept tiny and almost invisible.
    // Keyed on the engine, so a new engine's view replaces the released one's.
    key(engine) {
        AndroidView(
            factory = { engine.view },
            modifier = modifier
                .size(1.dp)
                .alpha(0.01f)
        )
    }
}
