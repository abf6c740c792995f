/*
 * Stateless pieces the screens share: full-page states, offline notices, branding, Coil-loaded
 * images and song rows. Each one draws only from its arguments and the theme colours and reports
 * taps through the callbacks it is given, so the calling screen owns all state and navigation.
 */
package rw.lyrica.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.theme.LyricaCard
import rw.lyrica.music.ui.theme.LyricaHello
import rw.lyrica.music.ui.theme.LyricaMuted
import rw.lyrica.music.ui.theme.LyricaWordmarkFontFamily

/** Full-page spinner for Idle and Loading states. */
@Composable
fun LoadingPage() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** Full-page failure message with a retry button. */
@Composable
fun ErrorPage(message: String, onRetry: () -> Unit) {
    // spacedBy with CenterVertically both spaces the message and button 12 dp apart and centres
    // the pair vertically on the page.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = LyricaMuted, textAlign = TextAlign.Center)
        Button(onClick = onRetry) { Text("Retry") }
    }
}

/** Full-page notice for content that needs a connection. */
@Composable
fun OfflinePageView(message: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description marks the icon as decorative, leaving the text below to carry
        // the meaning for screen readers.
        Icon(Icons.Default.CloudOff, null, Modifier.size(48.dp), tint = LyricaMuted)
        Text("You're offline", fontWeight = FontWeight.Bold)
        Text(message, color = LyricaMuted, textAlign = TextAlign.Center)
    }
}

/** Thin notice shown above content while the device has no connection. */
@Composable
fun OfflineBanner() {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(LyricaCard).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.CloudOff, null, Modifier.size(18.dp), tint = LyricaMuted)
        Text("You're offline. Downloaded songs still play.", color = LyricaMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/** The app's wordmark. */
@Composable
fun LyricaLogo() {
    Text("Lyrica", color = LyricaHello, fontFamily = LyricaWordmarkFontFamily, fontSize = 40.sp)
}

/** A song cover clipped to [cornerRadius] dp; a missing cover leaves the card colour. */
@Composable
fun Artwork(song: Song, modifier: Modifier = Modifier, cornerRadius: Int = 8) {
    // clip comes before background, so the fallback card colour follows the rounded corners. Crop
    // fills the slot and trims any overflow, so a non-square cover still fills a square slot.
    AsyncImage(
        model = song.coverUrl,
        contentDescription = song.title,
        modifier = modifier.clip(RoundedCornerShape(cornerRadius.dp)).background(LyricaCard),
        contentScale = ContentScale.Crop,
    )
}

/** An artist's avatar as a circle. */
@Composable
fun ArtistArtwork(artist: Artist, modifier: Modifier = Modifier) {
    // Works like Artwork, but clipped to a circle, so the fallback colour also shows as a circle
    // when there is no avatar.
    AsyncImage(
        model = artist.avatarUrl,
        contentDescription = artist.name,
        modifier = modifier.clip(CircleShape).background(LyricaCard),
        contentScale = ContentScale.Crop,
    )
}

/**
 * One song in a list: cover, title, artist and duration. The artist name opens the artist only
 * when [onArtistClick] is given and the song names the artist's slug.
 */
@Composable
fun SongResultRow(song: Song, onClick: () -> Unit, onArtistClick: ((Artist) -> Unit)? = null) {
    // Read once into a local, so the enabled check and the click lambda use the same value.
    val artistSlug = song.artistSlug
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(song, Modifier.size(48.dp))
        Column(Modifier.weight(1f)) {
            Text(song.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(
                song.artistName,
                color = LyricaMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                modifier = Modifier.clickable(enabled = onArtistClick != null && artistSlug != null) {
                    // Builds a minimal Artist from the song. The id comes from the nested artist,
                    // then the song's artistId, then an empty string. The click is disabled
                    // without a slug, so artistSlug is non-null whenever this runs.
                    onArtistClick?.invoke(Artist(id = song.artist?.id ?: song.artistId.orEmpty(), name = song.artistName, slug = artistSlug.orEmpty()))
                },
            )
        }
        // The same durationText that SongCard shows in its detail line.
        Text(song.durationText, color = LyricaMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A song card: cover beside title and artist. [detail] adds the album and duration line.
 */
@Composable
fun SongCard(song: Song, onClick: () -> Unit, onArtistClick: () -> Unit, detail: Boolean = false) {
    // Unlike SongResultRow, the artist text here is always clickable and its callback gets no
    // Artist, so the caller decides what to open.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(song, Modifier.size(56.dp), 12)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(song.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(song.artistName, color = LyricaMuted, maxLines = 1, modifier = Modifier.clickable(onClick = onArtistClick))
            if (detail) {
                // Joins only the non-null parts with a middle dot. Album "Live" gives "Live · "
                // followed by the duration text; with no album, only the duration shows.
                Text(
                    listOfNotNull(song.album, song.durationText).joinToString(" · "),
                    color = LyricaMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
