package rw.lyrica.music.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.PersonalizationController

// Lazy list content that fills the artist page, with its header, bio, genre, language,
// social link and song sections.
// Members used here but declared elsewhere in the file:
// private fun LazyItemScope.artistHeaderItem(artist: Artist, controller: PersonalizationController, list: List<Song>, state: State<*>)
// private fun socialLinkSurfaceClick(scope: BoxScope, context: Context, link: SocialLink)
// private fun socialLinkSlug(label: String): String?
private fun LazyListScope.artistLazyListContent(
    isLoaded: Boolean,
    artist: Artist,
    list: List<Song>,
    controller: PersonalizationController,
    state: State<*>,
    context: Context,
    onSongClick: (Song) -> Unit
) {
    // The placeholder sits above the header, and the header still renders with whatever artist
    // data is present.
    if (!isLoaded) item { Text("Loading artist data...", style = MaterialTheme.typography.bodyMedium) }

    item {
        artistHeaderItem(artist, controller, list, state)
    }

    // A null or blank bio adds no item.
    artist.bio?.takeIf { it.isNotBlank() }?.let { bio ->
        item { Text(bio, style = MaterialTheme.typography.bodyMedium) }
    }

    if (artist.genres.isNotEmpty()) {
        item { Text(artist.genres.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }

    if (artist.languages.isNotEmpty()) {
        item { Text(artist.languages.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }

    if (artist.socialLinks.isNotEmpty()) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Sorting by label keeps the button order fixed whatever order the links arrive
                // in. Links with a blank url get no button, but the row is still emitted if every
                // url is blank.
                artist.socialLinks.sortedBy { it.label }.forEach { link ->
                    if (link.url.isBlank()) return@forEach
                    // Offset black box behind the surface gives the button its shadow
                    Box {
                        // Size and corner radius match the Surface below, so the 2dp offset shows
                        // as an even shadow on the right and bottom edges.
                        Box(
                            modifier = Modifier.size(44.dp)
                                .offset(x = 2.dp, y = 2.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.Black)
                        )
                        val linkContext = context
                        val linkItem = link
                        // The click lambda is kept across recompositions and rebuilt only when the
                        // context or link changes, so Surface is not handed a new onClick every
                        // pass.
                        val onLinkClick = remember(linkContext, linkItem) {
                            {
                                socialLinkSurfaceClick(this@Box, linkContext, linkItem)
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
                                val slug = socialLinkSlug(link.label)
                                // A label with no slug falls back to the generic link icon. The
                                // fetched icon is requested in black to match the border.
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
        // Colour and shape are picked at random once and kept while this item stays composed. If
        // the item scrolls out of the list and back in, a new pick may appear.
        val subheaderStickerColor = remember { stickerColors.random() }
        val subheaderStickerShape = remember { stickerShapes.random() }

        Box(modifier = Modifier.padding(vertical = 8.dp)) {
            // Zero blur gives a hard 3px drop shadow.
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

    // Keys are song ids, so each row keeps its state when the list reorders. Compose throws if two
    // songs share an id, so the list must not hold duplicate ids.
    items(list.size, key = { list[it].id }) { idx ->
        artistSongItem(list, onSongClick, idx)
    }
}
