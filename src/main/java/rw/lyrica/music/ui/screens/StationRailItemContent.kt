/*
 * Draws one fixed-width station tile from a StationItem: a square cover with a liked badge and a
 * play-count label over it, then the name and a subtitle underneath. StationRailItem lays out the
 * tile and hands the overlay label to StationRailSurfaceContent. The caller's openStation callback
 * is the only way a tap leaves the tile, and it receives the station's slug.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import rw.lyrica.music.data.model.StationItem
import rw.lyrica.music.ui.theme.LyricaHello
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * One tile of the home stations rail; the tile opens the station by its slug.
 */
@Composable
internal fun StationRailItem(station: StationItem, openStation: (String) -> Unit) {
    // This brush paints both the tile background and the fallback fill used when there is no
    // cover.
    val gradient = Brush.linearGradient(listOf(Color(0xFFFF7A16), Color(0xFFFF315F)))
    // The column is 154dp wide, the same as the square cover, so the single-line texts below
    // ellipsize at the cover's edge; a tap anywhere in the column fires the callback.
    Column(modifier = Modifier.width(154.dp).clickable { openStation(station.slug) }) {
        Box(
            modifier = Modifier
                .size(154.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(gradient)
        ) {
            // A non-null cover URL is loaded and cropped to fill the rounded square; a null URL
            // leaves a gradient-only tile.
            if (station.coverUrl != null) {
                AsyncImage(station.coverUrl, station.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.fillMaxSize().background(gradient))
            }
            // The first padding keeps the badge 8dp from the corner, and the second sits inside
            // the circle, so a 12dp icon gets a 20dp dark disc.
            if (station.isLiked) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        .padding(4.dp)
                ) {
                    Icon(Icons.Default.Favorite, null, modifier = Modifier.size(12.dp), tint = LyricaHello)
                }
            }
            // The label is drawn after the image and badge, so it sits on top of them at the
            // bottom-left corner.
            Surface(
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = 0.55f),
            ) {
                StationRailSurfaceContent(station)
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(station.name, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // A null or blank description falls back to the play count, for example playCount 1200
        // gives "1200 plays".
        Text(
            station.description.orEmpty().ifBlank { "${station.playCount} plays" },
            color = LyricaMuted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The label over the cover: a play icon and the station's play count.
 */
@Composable
private fun StationRailSurfaceContent(station: StationItem) {
    Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(12.dp), tint = Color.White)
        // The count is shown as a plain number with no grouping, so 1200 appears as "1200".
        Text("${station.playCount}", color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}
