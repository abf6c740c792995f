package rw.lyrica.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
 * Renders one tile of the artist rail for a given position in items.
 */
private class ArtistRailItemContent(
    private val items: List<Artist>,
    private val openArtist: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller's count must match items.size.
        val artist = items[index]
        Column(
            modifier = Modifier.width(112.dp).clickable { openArtist(artist.slug) },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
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
}
