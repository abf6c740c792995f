/*
 * Draws a compact bar for the current song from PlaybackController's state flow and sends its
 * button taps back to the same controller. The transport handlers are built once per controller
 * and are the same types ExpandedPlayer uses. Tapping anywhere else on the bar sets the
 * controller's expanded flag, which ExpandedPlayer reads before drawing itself over the app.
 */
package rw.lyrica.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.theme.LyricaCard
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * The bar above the tabs for the current song: previous, play/pause and next. Tapping the bar
 * opens the expanded player. It shows nothing while no song is current.
 */
@Composable
fun MiniPlayer(
    controller: PlaybackController,
    modifier: Modifier = Modifier,
) {
    val state by controller.state.collectAsStateWithLifecycle()
    // The early return draws no layout while current is null. The remember calls below therefore
    // only run once a song is current.
    val song = state.current?.song ?: return
    // Remembered per controller, so each recomposition hands IconButton the same onClick object
    // instead of a new one.
    val onPrevious = remember(controller) { MiniPlayerPrevious(controller) }
    val onPlayPause = remember(controller) { MiniPlayerPlayPause(controller) }
    val onNext = remember(controller) { MiniPlayerNext(controller) }
    // Modifier order matters here. The outer padding sits outside the rounded card, and clip comes
    // before background so the colour follows the corners. The inner padding lies inside the
    // clickable area, so the whole card, padding included, opens the player.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(LyricaCard)
            .clickable { controller.showExpanded(true) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(song, Modifier.size(44.dp), 8)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(song.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artistName, color = LyricaMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onPrevious) {
            Icon(Icons.Filled.SkipPrevious, contentDescription = "Previous", tint = Color.White)
        }
        // The icon follows isPlaying and shows Pause while a song plays. Which action the tap
        // takes is left to the remembered handler.
        IconButton(onClick = onPlayPause) {
            Icon(
                if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (state.isPlaying) "Pause" else "Play",
                tint = Color.White,
            )
        }
        IconButton(onClick = onNext) {
            Icon(Icons.Filled.SkipNext, contentDescription = "Next", tint = Color.White)
        }
    }
}
