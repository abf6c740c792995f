/*
 * Draws a fixed-width song tile with square artwork, a bold one-line title and a dimmed one-line
 * artist name. A tap on the tile goes to onClick, while the artist line can send its own tap to
 * onArtistClick.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.components.Artwork

@Composable
internal fun SongTile(song: Song, onClick: () -> Unit, onArtistClick: (String) -> Unit) {
    // Tapping anywhere in the tile opens the song; the artwork size matches this 156dp
    // width.
    Column(Modifier.width(156.dp).clickable(onClick = onClick), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Artwork(song, Modifier.size(156.dp), 12)
        Text(song.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
        // The artist line is clickable only when the song has an artistSlug, so onArtistClick
        // always gets a non-null slug. When the slug is null, this line does not handle the tap,
        // so it reaches the tile's onClick.
        Text(
            text = song.artistName,
            color = Color.White.copy(alpha = 0.65f),
            maxLines = 1,
            modifier = Modifier.clickable(enabled = song.artistSlug != null) { song.artistSlug?.let(onArtistClick) },
        )
    }
}
