/*
 * Builds the profile page and the LibraryPage and LibraryScaffold frames that the library list
 * screens share. LibraryPage fetches the ProfileSummary inside produceState and shows a loader, an
 * error with retry, or a LazyColumn filled by the caller's content lambda. Bumping a local attempt
 * counter runs the fetch again. ProfileScreen fills that lambda with the user's name and email,
 * three count tiles that pass a route string to onNavigate, the liked songs, a sign-out button and
 * items from ProfileScreenSingletons.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.clerk.api.user.User
import rw.lyrica.music.data.ProfileRepository
import rw.lyrica.music.data.ProfileSummary
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage
import rw.lyrica.music.ui.theme.LyricaMuted

// Profile: who is signed in, the library counts (each opens its list), liked songs, sign out.
@Composable
fun ProfileScreen(
    repository: ProfileRepository,
    onOpenSong: (String) -> Unit,
    onSignOut: () -> Unit,
    onNavigate: (String) -> Unit,
    user: User?,
) {
    LibraryPage("Profile", repository) { summary ->
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The name comes from the signed-in User's first and last names. If both are null,
                // the joined text is "", which ifBlank replaces with the summary profile's name,
                // or with the fixed fallback when that is null too. A first name alone shows just
                // that name.
                Text(listOfNotNull(user?.firstName, user?.lastName).joinToString(" ").ifBlank { summary.profile.name ?: "Lyrica listener" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(summary.profile.email, color = LyricaMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Each tile's number comes from summary.counts, not from the length of the song
                // lists.
                CountTile("Likes", summary.counts.likes) { onNavigate("likes") }
                CountTile("Saves", summary.counts.saves) { onNavigate("saves") }
                CountTile("Playlists", summary.counts.playlists) { onNavigate("playlists") }
            }
        }
        if (summary.likedSongs.isNotEmpty()) item { Text("Liked songs", fontWeight = FontWeight.Bold) }
        // There is no empty hint here. With no liked songs, the header above is skipped and a
        // count of zero adds no rows.
        items(summary.likedSongs.size, itemContent = likesScreenItemContent(summary.likedSongs, onOpenSong))
        item {
            Button(
                onClick = onSignOut,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                shape = RoundedCornerShape(12.dp),
                content = ProfileScreenSingletons.signOutButtonLabel,
            )
        }
        item { ProfileScreenSingletons.dangerZoneSection() }
        item(content = ProfileScreenSingletons.spacerItem)
    }
}

/**
 * A tappable column with the count in large type above its label. The padding is applied after
 * clickable, so the padded area also takes the click.
 */
@Composable
private fun CountTile(label: String, count: Int, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$count", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = LyricaMuted)
    }
}

/**
 * A titled page over the signed-in user's library summary: loading, an error with retry, or
 * [content] built from the summary.
 */
@Composable
internal fun LibraryPage(title: String, repository: ProfileRepository, content: LazyListScope.(ProfileSummary) -> Unit) {
    // Bumping attempt restarts the load.
    var attempt by remember { mutableIntStateOf(0) }
    // produceState restarts its producer whenever repository or attempt changes, which cancels the
    // previous fetch. Setting Loading first makes a retry show the loader again instead of the old
    // error.
    val state by produceState<LoadState<ProfileSummary>>(LoadState.Loading, repository, attempt) {
        value = LoadState.Loading
        // Any exception from fetchSummary becomes Failed with its message, or with the fallback
        // text when the message is null.
        value = runCatching { repository.fetchSummary() }
            .fold({ LoadState.Loaded(it) }, { LoadState.Failed(it.localizedMessage ?: "Library unavailable") })
    }
    LibraryScaffold(title) {
        // Only the Loaded branch creates the LazyColumn, so content runs as LazyListScope builder
        // code only once a summary exists.
        when (val current = state) {
            LoadState.Idle, LoadState.Loading -> LoadingPage()
            is LoadState.Failed -> ErrorPage(current.message) { attempt++ }
            is LoadState.Loaded -> LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp)) { content(current.value) }
        }
    }
}

/** The title row of the account pages, with [content] below it. */
@Composable
internal fun LibraryScaffold(title: String, content: @Composable () -> Unit) {
    // Pads for the status bar so the title sits below it, and content fills the rest of the
    // column.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineMedium,
        )
        content()
    }
}
