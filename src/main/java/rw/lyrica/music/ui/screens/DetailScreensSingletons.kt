@file:OptIn(ExperimentalMaterial3Api::class)

package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.ui.components.OfflineBanner

// Shared, stateless composable lambdas used by the detail screens.
internal object `ComposableSingletons$DetailScreensKt` {
    /**
     * Each value wraps a lambda that captures nothing, so one instance is shared by every call
     * site and composition. The integer key must stay unique within this object, and passing false
     * means the lambda is never tracked for changes.
     */
    internal val `lambda$-1700020885`: @Composable () -> Unit = composableLambdaInstance(
        -1700020885, false, @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
        },
    ) as @Composable () -> Unit
    internal val `lambda$-575945964`: @Composable () -> Unit = composableLambdaInstance(
        -575945964, false, @Composable {
            Icon(Icons.Default.Share, "Share", tint = Color.White)
        },
    ) as @Composable () -> Unit
    internal val `lambda$-1835756123`: @Composable () -> Unit = composableLambdaInstance(
        -1835756123, false, @Composable {
            Icon(Icons.Default.MoreVert, "More options", tint = Color.White)
        },
    ) as @Composable () -> Unit
    internal val `lambda$1644486542`: @Composable () -> Unit = composableLambdaInstance(
        1644486542, false, @Composable {
            Text("Play Now")
        },
    ) as @Composable () -> Unit
    internal val `lambda$865003985`: @Composable () -> Unit = composableLambdaInstance(
        865003985, false, @Composable {
            // A null description marks the icon as decorative, so accessibility services skip it;
            // the nearby "Play Now" label carries the meaning.
            Icon(Icons.Default.PlayArrow, null)
        },
    ) as @Composable () -> Unit
    internal val `lambda$-1719414907`: @Composable () -> Unit = composableLambdaInstance(
        -1719414907, false, @Composable {
            Text("Play Next")
        },
    ) as @Composable () -> Unit
    internal val `lambda$817124616`: @Composable () -> Unit = composableLambdaInstance(
        817124616, false, @Composable {
            Icon(Icons.Default.SkipNext, null)
        },
    ) as @Composable () -> Unit
    internal val `lambda$2141859590`: @Composable () -> Unit = composableLambdaInstance(
        2141859590, false, @Composable {
            Text("Add to Queue")
        },
    ) as @Composable () -> Unit
    internal val `lambda$383431817`: @Composable () -> Unit = composableLambdaInstance(
        383431817, false, @Composable {
            Icon(Icons.Default.QueueMusic, null)
        },
    ) as @Composable () -> Unit
    internal val `lambda$-1947465559`: @Composable () -> Unit = composableLambdaInstance(
        -1947465559, false, @Composable {
            Text("Go to Artist")
        },
    ) as @Composable () -> Unit
    internal val `lambda$1607228204`: @Composable () -> Unit = composableLambdaInstance(
        1607228204, false, @Composable {
            Icon(Icons.Default.Person, null)
        },
    ) as @Composable () -> Unit
    // Lambdas with a receiver stay plain composable lambdas: an instance from
    // composableLambdaInstance would call this block through a cast to three parameters, which a
    // composable lambda, counted as taking two, fails at run time.
    internal val `lambda$1118434234`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // This action shows only an icon, so the description is its only accessible label.
            Icon(Icons.Default.Shuffle, "Shuffle")
        }
    internal val `lambda$-990209828`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // The icon comes before the text because RowScope lays out children left to right, and
            // the icon stays unlabeled because "Play" is read aloud.
            Icon(Icons.Default.PlayArrow, null)
            Text("Play")
        }
    internal val `lambda$-281518154`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // Remove and download share no text, so each icon needs its own description to be told
            // apart.
            Icon(Icons.Default.Delete, "Remove download")
        }
    internal val `lambda$77896183`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Icon(Icons.Default.Download, "Download")
        }
    internal val `lambda$-1678393450`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // The icon is decorative because the "Sign in" text that follows already names the
            // action.
            Icon(Icons.Default.Login, null)
            Text("Sign in")
        }
    internal val `lambda$-388778542`: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            // This is a fixed 80 dp of empty space inside a lazy list item, and it holds no
            // content.
            Spacer(Modifier.height(80.dp))
        }
    internal val `lambda$787218939`: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            OfflineBanner()
        }
    internal val `lambda$-879494241`: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Text(
                "Songs",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    internal val `lambda$934405167`: @Composable () -> Unit = composableLambdaInstance(
        934405167, false, @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
        },
    ) as @Composable () -> Unit
    internal val `lambda$445448464`: @Composable () -> Unit = composableLambdaInstance(
        445448464, false, @Composable {
            Text("Downloads", fontWeight = FontWeight.Black)
        },
    ) as @Composable () -> Unit
    internal val `lambda$-1972812212`: @Composable () -> Unit = composableLambdaInstance(
        -1972812212, false, @Composable {
            // The title refers to a value declared above. Object properties are set up in the
            // order they are declared, so moving this value above that one would pass null during
            // setup.
            TopAppBar(title = `lambda$445448464`)
        },
    ) as @Composable () -> Unit
    internal val `lambda$-1195788949`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("Remove Download")
        }
    internal val `lambda$-1809781606`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("Remove")
        }
    internal val `lambda$1778589084`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text("Cancel")
        }
    /**
     * The title and body of the remove confirmation are kept separate from the "Remove" and
     * "Cancel" button labels above, which use the RowScope receiver.
     */
    internal val `lambda$812795041`: @Composable () -> Unit = composableLambdaInstance(
        812795041, false, @Composable {
            Text("Remove download?")
        },
    ) as @Composable () -> Unit
    internal val `lambda$-1687986910`: @Composable () -> Unit = composableLambdaInstance(
        -1687986910, false, @Composable {
            Text("The song remains available in the online catalog.")
        },
    ) as @Composable () -> Unit
}
