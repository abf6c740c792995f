/*
 * Hosts the Compose UI. It links the activity to Clerk, draws edge to edge with transparent dark
 * system bars, builds the LyricaViewModel from the shared container and renders LyricaApp, then
 * tells playback when the activity stops.
 */
package rw.lyrica.music

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.clerk.api.Clerk
import rw.lyrica.music.ui.LyricaApp
import rw.lyrica.music.ui.LyricaViewModel
import rw.lyrica.music.ui.LyricaViewModelFactory
import rw.lyrica.music.ui.theme.LyricaTheme

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attached before setContent, so Clerk has the activity before any screen composes.
        Clerk.attachActivity(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val container = (application as LyricaApplication).container
        setContent {
            LyricaTheme {
                // The factory is used only when no LyricaViewModel is stored yet, so the same
                // model survives configuration changes.
                val viewModel: LyricaViewModel = viewModel(
                    factory = LyricaViewModelFactory(container.catalogRepository, container.catalogModeSync),
                )
                LyricaApp(
                    model = viewModel,
                    container = container,
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        val container = (application as LyricaApplication).container
        // onStop also runs on rotation or when another activity covers this one, not only when the
        // app leaves the foreground.
        container.playback.onAppBackgrounded()
    }
}
