/*
 * Returns a per-index item lambda for a lazy list over saved song entries, which reads the entry
 * at the given index and draws a tappable row with cover art, title and artist. The index must lie
 * within the saves list, since it is read without a bounds check. Entries with a null song produce
 * no content.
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

/**
 * Item content for the saved songs list; entries without a song render nothing.
 */
internal fun SavesScreenItem(
    saves: List<ProfileSummary.LibrarySongEntry>,
    openSong: (ProfileSummary.LibrarySong) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val song = saves[index].song

    if (song != null) {
        // Clickable comes before padding, so the padded area is also tappable; the click passes
        // along the non-null song checked above.
        Row(modifier = Modifier.fillMaxWidth().clickable { openSong(song) }.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The cover is cropped to fill a 48dp rounded square, and the title doubles as its
            // content description.
            AsyncImage(model = song.coverUrl, contentDescription = song.title, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            // The title is capped at one line; a missing artist shows an empty string instead of
            // dropping the second Text.
            Column { Text(song.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1); Text(song.artist?.name ?: "", color = LyricaMuted, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
