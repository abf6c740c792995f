/*
 * Lists the artist ids in the personalization controller's followed set as plain text rows under
 * the Following title. The set is collected as Compose state, so the list recomposes when the set
 * changes. An empty set shows a single hint row instead.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import rw.lyrica.music.ui.components.LocalPersonalizationController
import rw.lyrica.music.ui.theme.LyricaMuted

// The ids of the artists PersonalizationController knows the user follows.
@Composable
fun FollowingScreenWrapper() {
    val followed by LocalPersonalizationController.current.followedArtistIds.collectAsState()
    LibraryScaffold("Following") {
        LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp)) {
            if (followed.isEmpty()) item { Text("You're not following any artists yet.", color = LyricaMuted) }
            // The collection is copied to a list for items. No key is given, so rows are
            // identified by their position.
            items(followed.toList()) { id -> Text(id, Modifier.padding(vertical = 8.dp)) }
        }
    }
}
