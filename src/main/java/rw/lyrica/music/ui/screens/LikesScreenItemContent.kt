/*
 * Builds the item lambda that a lazy list calls with each index on the likes screen. The lambda
 * reads the entry at that index. When the entry has a song, it draws a clickable row with the
 * cover image, the title and the artist. A click runs a LikesSongOpenAction, which passes the
 * song's slug to openSong. That action is remembered with openSong and song as keys, so the same
 * instance is reused across recompositions until either value changes.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import rw.lyrica.music.data.ProfileSummary
import rw.lyrica.music.ui.theme.LyricaMuted

// Row for one liked song; entries without a song render nothing.
fun likesScreenItemContent(
    items: List<ProfileSummary.LibrarySongEntry>,
    openSong: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    items[index].song?.let { song ->
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = remember(openSong, song) { LikesSongOpenAction(openSong, song) })
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cover is cropped to fill a 48dp square with 8dp rounded corners, and the title
            // serves as its content description.
            AsyncImage(model = song.coverUrl, contentDescription = song.title, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            Column {
                // Long titles are cut to one line so every row keeps the same height.
                Text(song.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                // A missing artist, or an artist with no name, still draws this Text, just empty.
                Text(song.artist?.name.orEmpty(), color = LyricaMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
