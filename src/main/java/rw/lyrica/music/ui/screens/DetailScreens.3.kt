package rw.lyrica.music.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.PersonalizationController

/**
 * The link is built from the song's slug, not its id.
 */
private fun shareSong(context: Context, song: Song) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "https://music-site.example/songs/${song.slug}")
    }
    // The chooser lets the user pick the receiving app each time.
    context.startActivity(Intent.createChooser(intent, "Share song"))
}

/**
 * The ColumnScope receiver lets these items be placed straight inside a DropdownMenu's content.
 */
@Composable
internal fun ColumnScope.SongDropdownItems(
    controller: PlaybackController,
    song: Song,
    enabled: Boolean,
    personalization: PersonalizationController,
    onArtistClick: (String) -> Unit,
    menuOpen: MutableState<Boolean>,
    likedIds: State<Set<String>>,
    savedIds: State<Set<String>>,
) {
    // Every item closes the menu before acting. Only the three playback items respect enabled;
    // like, save and artist stay clickable.
    DropdownMenuItem(
        text = { Text("Play") },
        leadingIcon = { Icon(Icons.Default.PlayArrow, null) },
        enabled = enabled,
        onClick = { menuOpen.value = false; controller.play(song) },
    )
    DropdownMenuItem(
        text = { Text("Play next") },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.QueueMusic, null) },
        enabled = enabled,
        onClick = { menuOpen.value = false; controller.playNext(song) },
    )
    DropdownMenuItem(
        text = { Text("Add to queue") },
        leadingIcon = { Icon(Icons.Default.PlaylistAdd, null) },
        enabled = enabled,
        onClick = { menuOpen.value = false; controller.addToQueue(song) },
    )
    HorizontalDivider()
    // Label and icon both read likedIds.value, so this item recomposes whenever the liked set
    // changes. The same holds for savedIds below.
    DropdownMenuItem(
        text = { Text(if (likedIds.value.contains(song.id)) "Unlike" else "Like") },
        leadingIcon = {
            Icon(if (likedIds.value.contains(song.id)) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null)
        },
        onClick = { menuOpen.value = false; personalization.toggleLike(song.id) },
    )
    DropdownMenuItem(
        text = { Text(if (savedIds.value.contains(song.id)) "Unsave" else "Save") },
        leadingIcon = {
            Icon(if (savedIds.value.contains(song.id)) Icons.Default.Star else Icons.Default.StarBorder, null)
        },
        onClick = { menuOpen.value = false; personalization.toggleSave(song.id) },
    )
    // Shown only when the song has an artist slug. The click handler reads the property again
    // later, so it needs !! rather than a smart cast.
    if (song.artistSlug != null) {
        DropdownMenuItem(
            text = { Text("Go to artist") },
            leadingIcon = { Icon(Icons.Default.Person, null) },
            onClick = { menuOpen.value = false; onArtistClick(song.artistSlug!!) },
        )
    }
}
