/*
 * Holds fixed pieces of UI as composable lambda values that screens pass into slot parameters:
 * icons, menu texts, button contents, lazy-list items, a top bar and dialog texts. The receiver
 * type of each value decides where it fits. Plain lambdas go to icon, title and text slots.
 * RowScope lambdas go to button content. LazyItemScope lambdas go to LazyListScope.item. The
 * file-level opt-in is needed because TopAppBar is an experimental Material3 API.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.ui.components.OfflineBanner

// Shared, stateless composable lambdas used by the detail screens.
internal object DetailScreensSingletons {
    /**
     * Each value is a lambda that captures nothing, so one instance is shared by every call
     * site and composition.
     */
    val whiteBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
    }
    /**
     * The white tint is fixed, as in whiteBackIcon, so this icon ignores the theme's content
     * color.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, "Share", tint = Color.White)
    }
    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "More options", tint = Color.White)
    }
    val playNowText: @Composable () -> Unit = {
        Text("Play Now")
    }
    /**
     * The null content description leaves the icon silent for accessibility services, so the
     * spoken label has to come from a text such as playNowText.
     */
    val playNowIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, null)
    }
    val playNextText: @Composable () -> Unit = {
        Text("Play Next")
    }
    val playNextIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SkipNext, null)
    }
    val addToQueueText: @Composable () -> Unit = {
        Text("Add to Queue")
    }
    val addToQueueIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QueueMusic, null)
    }
    val goToArtistText: @Composable () -> Unit = {
        Text("Go to Artist")
    }
    val goToArtistIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, null)
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so the value can be
     * passed there as is.
     */
    val shuffleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Shuffle, "Shuffle")
    }
    /**
     * The icon and text sit side by side in the button's Row, with no spacer between them.
     */
    val playButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, null)
        Text("Play")
    }
    val removeDownloadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, "Remove download")
    }
    val downloadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, "Download")
    }
    val signInButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Login, null)
        Text("Sign in")
    }
    /**
     * Placed as a LazyListScope.item, this adds 80 dp of empty space as a list row.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }
    val offlineBannerItem: @Composable LazyItemScope.() -> Unit = {
        OfflineBanner()
    }
    val songsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Songs",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
    /**
     * This icon has no tint, unlike whiteBackIcon, so it takes the local content color.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
    val downloadsTitle: @Composable () -> Unit = {
        Text("Downloads", fontWeight = FontWeight.Black)
    }
    /**
     * downloadsTitle is read inside the lambda when the bar composes, so the bar always uses that
     * same title instance.
     */
    val downloadsTopBar: @Composable () -> Unit = {
        TopAppBar(title = downloadsTitle)
    }
    /**
     * The RowScope receivers on these labels let them fill button content slots, such as the
     * buttons of the remove-download dialog.
     */
    val removeDownloadLabel: @Composable RowScope.() -> Unit = {
        Text("Remove Download")
    }
    val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val removeDownloadDialogTitle: @Composable () -> Unit = {
        Text("Remove download?")
    }
    val removeDownloadDialogText: @Composable () -> Unit = {
        Text("The song remains available in the online catalog.")
    }
}
