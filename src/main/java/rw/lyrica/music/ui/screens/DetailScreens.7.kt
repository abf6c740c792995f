package rw.lyrica.music.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.SocialLink
import rw.lyrica.music.ui.PersonalizationController
import rw.lyrica.music.ui.components.ArtistArtwork

// Header item of the artist page: artwork, name, song count and follow button.
@Composable
private fun LazyItemScope.artistHeaderItem(
    artist: Artist,
    controller: PersonalizationController,
    visibleSongs: List<*>,
    followingIds: State<Set<String>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Full width with a 1:1 ratio, so the artwork is always square.
        ArtistArtwork(artist, Modifier.fillMaxWidth().aspectRatio(1f))
        Text(
            artist.name,
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Black,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both elevations are zero, so the border alone outlines the pill.
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                border = BorderStroke(2.dp, Color.Black),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // No content description, because the count and label text beside it carry the
                    // meaning.
                    Icon(
                        Icons.Default.MusicNote,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // Counts the songs passed in as visible, which may be fewer than the artist
                    // has.
                    Text(
                        "${visibleSongs.size}",
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only exactly 1 is singular, so 0 reads "0 songs".
                    Text(
                        if (visibleSongs.size == 1) "song" else "songs",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Only toggles. The label and icon change when followingIds is updated, not here.
            Button(onClick = { controller.toggleFollow(artist.id) }) {
                // Reading followingIds.value during composition makes this button recompose when
                // the set changes, so the icon follows the stored state rather than the tap.
                Icon(
                    imageVector = if (artist.id in followingIds.value) Icons.Default.Check else Icons.Default.Add,
                    contentDescription = null,
                )
                Text(if (artist.id in followingIds.value) "Following" else "Follow")
            }
        }
    }
}

// Opens the link in an external app; failures (e.g. no handler) are ignored.
private fun openSocialLink(scope: BoxScope, context: Context, link: SocialLink) {
    // startActivity throws if no app handles the URI, or if the context is not an Activity and
    // lacks FLAG_ACTIVITY_NEW_TASK. runCatching also swallows those errors, so a tap may do
    // nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) }
}

// Maps a social link label to a known platform slug, or null if unknown.
private fun socialLinkSlug(label: String): String? =
    when (label.lowercase().trim()) {
        "instagram" -> "instagram"
        "youtube" -> "youtube"
        "tiktok" -> "tiktok"
        "telegram" -> "telegram"
        "whatsapp" -> "whatsapp"
        "twitter", "x" -> "x"
        "pinterest" -> "pinterest"
        "soundcloud" -> "soundcloud"
        "spotify" -> "spotify"
        "apple music", "applemusic" -> "applemusic"
        "facebook" -> "facebook"
        "linkedin" -> "linkedin"
        "snapchat" -> "snapchat"
        else -> null
    }
