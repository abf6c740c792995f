package rw.lyrica.music.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.PersonalizationController
import rw.lyrica.music.ui.components.Artwork
import rw.lyrica.music.ui.components.CatalogVideoPlayer
import rw.lyrica.music.ui.components.resolveCatalogVideoSource

// Fills the song page's lazy column: header row with its buttons and menu, artwork,
// title and metadata, the playback section, related songs and the music video.
private fun LazyListScope.songPageContent(
    related: List<Song>,
    song: Song,
    onBack: () -> Unit,
    context: Context,
    menuState: MutableState<Boolean>,
    controller: PlaybackController,
    isFavorite: Boolean,
    personalization: PersonalizationController,
    onArtistClick: (String) -> Unit,
    likedState: State<*>,
    downloadState: State<*>,
    onGenreClick: (String) -> Unit,
    playbackState: State<*>,
    repository: DownloadRepository,
    isDownloaded: Boolean,
    onPlay: () -> Unit,
    onSongClick: (Song) -> Unit
) {
    item {
        // statusBarsPadding keeps the buttons clear of the status bar.
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            // Takes the free width, pushing Share and More to the end of the row.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { openSongOptions(context, song) }) {
                Icon(Icons.Default.Share, contentDescription = "Share", tint = Color.White)
            }
            Box {
                IconButton(onClick = { menuState.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More", tint = Color.White)
                }
                // Expansion follows menuState. Dismissing resets it so the next tap on More opens
                // the menu again.
                DropdownMenu(
                    expanded = menuState.value,
                    onDismissRequest = { menuState.value = false }
                ) {
                    // menuState is passed down so the chosen item can close the menu itself.
                    songPageMenuItems(
                        controller,
                        song,
                        isFavorite,
                        personalization,
                        onArtistClick,
                        menuState,
                        likedState,
                        downloadState
                    )
                }
            }
        }
    }
    item {
        Artwork(song, Modifier.fillMaxWidth().aspectRatio(1f), 20)
    }
    item {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                song.title,
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium
            )
            // The text stays clickable even without an artistSlug, but then a tap does nothing.
            Text(
                song.artistName,
                modifier = Modifier.clickable { song.artistSlug?.let { onArtistClick(it) } },
                color = Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.titleLarge
            )
            // Joins only the parts that exist, so a missing genre, release date or zero view count
            // leaves no stray separator. For example, genres ["Afrobeat"], releaseDate
            // "2021-05-03" and viewCount 0 give "Afrobeat · 2021". With none present the text is
            // empty. The tap uses only the first genre and does nothing when there is none.
            Text(
                listOfNotNull(
                    song.genres.firstOrNull(),
                    song.releaseDate?.take(4),
                    if (song.viewCount > 0) "${formatCount(song.viewCount)} views" else null
                ).joinToString(" \u00b7 "),
                modifier = Modifier.clickable { song.genres.firstOrNull()?.let { onGenreClick(it) } },
                color = Color.White.copy(alpha = 0.6f)
            )
        }
    }
    item {
        songPageSection(song, isFavorite, playbackState, controller, repository, isDownloaded, onPlay)
    }
    if (related.isNotEmpty()) {
        item {
            Text(
                "More by ${song.artistName}",
                modifier = Modifier.clickable(enabled = song.artistSlug != null) {
                    song.artistSlug?.let { onArtistClick(it) }
                },
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
    // This item is emitted even when related is empty, in which case the row holds no tiles.
    item {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Each related song's id must be unique in the list, because LazyRow throws on
            // duplicate keys.
            items(related, key = { it.id }) { item ->
                SongTile(item, onClick = { onSongClick(item) }, onArtistClick = onArtistClick)
            }
        }
    }
    // Copied into a local so the null check smart-casts, which the property itself may not allow.
    val lyricsVideoUrl = song.lyricsVideoUrl
    if (lyricsVideoUrl != null) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Music Video",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                // If the URL cannot be resolved to a playable source, a notice is shown in place
                // of the player.
                resolveCatalogVideoSource(lyricsVideoUrl)?.let { source ->
                    CatalogVideoPlayer(
                        source,
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp))
                    )
                } ?: Text(
                    "This video URL is unavailable.",
                    color = Color.White.copy(alpha = 0.7f)
                )
            }
        }
    }
    // Trailing space so the last section does not sit against the list's bottom edge.
    item {
        Spacer(Modifier.height(24.dp))
    }
}
