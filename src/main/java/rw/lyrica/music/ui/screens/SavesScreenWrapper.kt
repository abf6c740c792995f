package rw.lyrica.music.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import rw.lyrica.music.data.ProfileRepository
import rw.lyrica.music.ui.theme.LyricaMuted

// The saved songs from the library summary; a row opens its song by slug.
@Composable
fun SavesScreenWrapper(repository: ProfileRepository, onOpenSong: (String) -> Unit) {
    LibraryPage("Saved songs", repository) { summary ->
        val saves = summary.savedSongs
        if (saves.isEmpty()) item { Text("No saved songs yet.", color = LyricaMuted) }
        items(saves.size, itemContent = SavesScreenItem(saves) { song -> onOpenSong(song.slug) })
    }
}
