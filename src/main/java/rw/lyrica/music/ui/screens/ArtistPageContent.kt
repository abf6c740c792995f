/*
 * Builds the scrolling artist page as a series of lazy list items from the artist model, the song
 * list and the follow state held by the personalization controller. artistLazyListContent adds the
 * items in a fixed order. It hands the header to artistHeaderItem and each song row to
 * ArtistPageSongItem. Social link buttons get their icon through socialLinkSlug and open through
 * openSocialLink, while the subheader draws a randomly picked sticker behind its text with
 * drawStickerBackground. Follow state comes in as a State of ids and goes out through
 * toggleFollow, so the button reflects whatever set the controller publishes.
 */
package rw.lyrica.music.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.SocialLink
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.PersonalizationController
import rw.lyrica.music.ui.components.ArtistArtwork
import rw.lyrica.music.ui.theme.LyricaOrange
import rw.lyrica.music.ui.theme.LyricaPeach
import rw.lyrica.music.ui.theme.LyricaPeachLight

// Lazy list content that fills the artist page, with its header, bio, genre, language,
// social link and song sections. Songs open by slug.
internal fun LazyListScope.artistLazyListContent(
    isLoaded: Boolean,
    artist: Artist,
    songs: List<Song>,
    personalization: PersonalizationController,
    followedIds: State<Set<String>>,
    context: Context,
    onSongClick: (String) -> Unit
) {
    // The loading line is only added at the top; the header and every other section are still
    // emitted from whatever artist and songs are passed in.
    if (!isLoaded) item { Text("Loading artist data...", style = MaterialTheme.typography.bodyMedium) }

    item {
        // Passing the songs list lets the header count the songs this page actually shows, rather
        // than any total stored on the artist.
        artistHeaderItem(artist, personalization, songs, followedIds)
    }

    // A null, empty or whitespace-only bio adds no item at all, so no blank gap appears.
    artist.bio?.takeIf { it.isNotBlank() }?.let { bio ->
        item { Text(bio, style = MaterialTheme.typography.bodyMedium) }
    }

    if (artist.genres.isNotEmpty()) {
        // Genres are joined with a middle dot, so ["Afrobeat", "Gospel"] shows as "Afrobeat ·
        // Gospel"; the languages row below follows the same rule.
        item { Text(artist.genres.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }

    if (artist.languages.isNotEmpty()) {
        item { Text(artist.languages.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }

    if (artist.socialLinks.isNotEmpty()) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Sorting is by raw label and is case-sensitive, so "YouTube" comes before
                // "spotify". Links with a blank URL are skipped after sorting, so a section made
                // only of blank links still emits an empty row.
                artist.socialLinks.sortedBy { it.label }.forEach { link ->
                    if (link.url.isBlank()) return@forEach
                    // Offset black box behind the surface gives the button its shadow
                    Box {
                        // This box has the same size and corner radius as the surface, shifted 2dp
                        // right and down, so only a 2dp black edge shows at the bottom and right.
                        Box(
                            modifier = Modifier.size(44.dp)
                                .offset(x = 2.dp, y = 2.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.Black)
                        )
                        // Keyed on context and link, so the click lambda is rebuilt only when one
                        // of them changes, which gives the Surface a stable callback across
                        // recompositions.
                        val onLinkClick = remember(context, link) {
                            {
                                openSocialLink(context, link)
                            }
                        }
                        Surface(
                            onClick = onLinkClick,
                            modifier = Modifier.size(44.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White,
                            border = BorderStroke(2.dp, Color.Black)
                        ) {
                            Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                                // An unknown label yields null and falls back to the generic link
                                // icon below; a known slug loads a remote brand icon at 22dp.
                                val slug = socialLinkSlug(link.label)
                                if (slug != null) {
                                    AsyncImage(
                                        model = "https://cdn.simpleicons.org/$slug/000",
                                        contentDescription = link.label,
                                        modifier = Modifier.size(22.dp),
                                        contentScale = ContentScale.Fit
                                    )
                                } else {
                                    Icon(
                                        Icons.Default.Link,
                                        contentDescription = link.label,
                                        modifier = Modifier.size(20.dp),
                                        tint = Color.Black
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    item {
        // Each pick is random but remembered, so it stays fixed while this item remains in
        // composition and may change after the item leaves and re-enters the list.
        val subheaderStickerColor = remember { stickerColors.random() }
        val subheaderStickerShape = remember { stickerShapes.random() }

        Box(modifier = Modifier.padding(vertical = 8.dp)) {
            // A zero blur radius with a 3,3 offset draws a hard black copy of the text, matching
            // the offset-box shadow style of the link buttons.
            Text(
                text = "Top Tracks",
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Black,
                    color = MaterialTheme.colorScheme.onSurface,
                    shadow = androidx.compose.ui.graphics.Shadow(
                        color = Color.Black,
                        offset = androidx.compose.ui.geometry.Offset(3f, 3f),
                        blurRadius = 0f
                    )
                ),
                modifier = Modifier.drawBehind {
                    drawStickerBackground(
                        color = subheaderStickerColor,
                        shape = subheaderStickerShape,
                        size = size
                    )
                }
            )
        }
    }

    // Keys come from song ids, so ids must be unique within the list. The factory call builds a
    // content lambda for each item and invokes it at once with this item scope and the index.
    items(songs.size, key = { songs[it].id }) { idx ->
        ArtistPageSongItem(songs, onSongClick)(this, idx)
    }
}

// Header item of the artist page: artwork, name, song count and follow button.
@Composable
private fun LazyItemScope.artistHeaderItem(
    artist: Artist,
    controller: PersonalizationController,
    visibleSongs: List<*>,
    followingIds: State<Set<String>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Square artwork spanning the full width of the column.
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
                    Icon(
                        Icons.Default.MusicNote,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // Count and word are separate texts so the number can be bold; a size of 1
                    // gives "1 song", while 0 or 2 give "0 songs" and "2 songs".
                    Text(
                        "${visibleSongs.size}",
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        if (visibleSongs.size == 1) "song" else "songs",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The button holds no local state: it only asks the controller to toggle, and the
            // label and icon change when the controller publishes a new set of followed ids.
            Button(onClick = { controller.toggleFollow(artist.id) }) {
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
private fun openSocialLink(context: Context, link: SocialLink) {
    // Uri.parse also runs inside runCatching, so an exception from building the intent is
    // swallowed as well as one from launching it.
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

// Colours and shapes the "Top Tracks" subheader's sticker is picked from.
private val stickerColors = listOf(LyricaOrange, LyricaPeach, LyricaPeachLight)
/**
 * Both shapes use an 8dp corner, one rounded and one cut, so the stickers differ only in corner
 * style.
 */
private val stickerShapes = listOf<Shape>(RoundedCornerShape(8.dp), CutCornerShape(8.dp))

// Fills the sticker's shape in its colour behind the subheader, at the text's size.
private fun DrawScope.drawStickerBackground(color: Color, shape: Shape, size: Size) {
    // The outline is built from the given size, the scope's layout direction and the scope as
    // density, so dp corner sizes convert to pixels before filling.
    drawOutline(shape.createOutline(size, layoutDirection, this), color)
}
