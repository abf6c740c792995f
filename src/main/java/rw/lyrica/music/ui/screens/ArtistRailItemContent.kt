/*
 * Draws a clickable column with an artist's artwork above the artist's bold, single-line name.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.ui.components.ArtistArtwork

/**
 * Renders one tile of the artist rail; openArtist is already bound to this artist.
 */
@Composable
internal fun ArtistRailItem(artist: Artist, openArtist: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clickable(onClick = openArtist),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The artwork stays a fixed 112 dp square whatever size the caller gives the tile.
        ArtistArtwork(artist, modifier = Modifier.size(112.dp))
        Spacer(Modifier.height(8.dp))
        Text(
            artist.name,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
