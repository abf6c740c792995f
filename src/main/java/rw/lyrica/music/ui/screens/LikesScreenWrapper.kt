/*
 * Lists the liked songs of the summary that LibraryPage loads under the Liked songs title, or
 * shows a hint when there are none. likesScreenItemContent builds the rows and is also used by
 * ProfileScreen. LikesScreenNullContentType goes through LikesScreenContentTypeLookup as the
 * content type.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import rw.lyrica.music.data.ProfileRepository
import rw.lyrica.music.ui.theme.LyricaMuted

// The liked songs from the library summary; a row opens its song by slug.
@Composable
fun LikesScreenWrapper(repository: ProfileRepository, onOpenSong: (String) -> Unit) {
    LibraryPage("Liked songs", repository) { summary ->
        val likes = summary.likedSongs
        if (likes.isEmpty()) item { Text("No liked songs yet.", color = LyricaMuted) }
        items(
            count = likes.size,
            contentType = LikesScreenContentTypeLookup(LikesScreenNullContentType, likes),
            itemContent = likesScreenItemContent(likes, onOpenSong),
        )
    }
}
