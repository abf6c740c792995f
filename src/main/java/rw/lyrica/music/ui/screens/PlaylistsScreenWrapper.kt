/*
 * Renders each playlist of the loaded library summary inside the LibraryPage load-and-retry frame.
 * Each playlist shows a bold name, an optional description and one clickable line per song. A
 * playlist's songs are laid out inside its single lazy item, not as separate lazy items, so a long
 * playlist is composed all at once. Song taps go through LocalCatalogNavigation rather than a
 * callback parameter.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.ProfileRepository
import rw.lyrica.music.ui.components.LocalCatalogNavigation
import rw.lyrica.music.ui.theme.LyricaMuted

// The user's playlists from the library summary, each with its songs; a song opens its page.
@Composable
fun PlaylistsScreenWrapper(repository: ProfileRepository) {
    val navigation = LocalCatalogNavigation.current
    LibraryPage("Playlists", repository) { summary ->
        val playlists = summary.playlists
        if (playlists.isEmpty()) item { Text("No playlists yet.", color = LyricaMuted) }
        // The key lambda reads each playlist's id, and PlaylistsScreenKeyLookup receives it
        // together with the list. PlaylistsScreenNullContentType goes through
        // PlaylistsScreenContentTypeLookup in the same way.
        items(
            count = playlists.size,
            key = PlaylistsScreenKeyLookup({ it.id }, playlists),
            contentType = PlaylistsScreenContentTypeLookup(PlaylistsScreenNullContentType, playlists),
        ) { index ->
            val playlist = playlists[index]
            // Each song line joins the non-null title and artist name with a middle dot, so a song
            // without an artist shows just its title. Each line is kept to one line of text.
            Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(playlist.name, fontWeight = FontWeight.Bold)
                // A null description adds no line at all, not an empty one.
                playlist.description?.let { Text(it, color = LyricaMuted, style = MaterialTheme.typography.bodySmall) }
                // Entries whose song is gone are skipped.
                playlist.items.orEmpty().mapNotNull { it.song }.forEach { song ->
                    Text(
                        listOfNotNull(song.title, song.artist?.name).joinToString(" · "),
                        modifier = Modifier.fillMaxWidth().clickable { navigation.onOpenSong(song.slug) }.padding(vertical = 6.dp),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
