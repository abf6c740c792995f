package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.CatalogRepository
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage

/**
 * Counts from 1,000 get one decimal and a suffix, e.g. 1500 gives "1.5K" and 2,300,000 gives
 * "2.3M". The decimal separator follows the default locale.
 */
private fun formatCount(n: Int): String = when {
    n >= 1_000_000 -> String.format("%.1f", n / 1_000_000.0) + "M"
    n >= 1_000 -> String.format("%.1f", n / 1_000.0) + "K"
    else -> n.toString()
}

@Composable
fun GenreScreen(
    name: String,
    repository: CatalogRepository,
    openSong: (String) -> Unit,
    onBack: () -> Unit = {}
) {
    // key(name) resets state when tapping a different genre
    val state = remember(name) { mutableStateOf<LoadState<List<Song>>>(LoadState.Loading) }
    // Keyed on name, so picking another genre cancels the running search and starts a new one.
    LaunchedEffect(name) {
        state.value = runCatching {
            // Search by the genre name and keep only the songs tagged with that genre.
            val r = repository.search(name)
            // Search matches on free text, so only songs with a genre tag equal to the name,
            // ignoring case, are kept.
            r.songs.filter { s -> s.genres.any { it.equals(name, ignoreCase = true) } }
        }.fold(
            { LoadState.Loaded(it) },
            { t -> LoadState.Failed(t.localizedMessage ?: "Genre unavailable") }
        )
    }
    Column(Modifier.windowInsetsPadding(WindowInsets.statusBars)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                content = { Icon(Icons.Default.ArrowBack, "Back") }
            )
            Text(
                text = name,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Black
            )
        }

        when (val s = state.value) {
            // Idle gets the same spinner as Loading.
            LoadState.Idle, LoadState.Loading -> LoadingPage()
            is LoadState.Failed -> ErrorPage(s.message) {
                state.value = LoadState.Loading
            }
            is LoadState.Loaded -> {
                val songs = s.value
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)
                ) {
                    // Song ids must be unique in this list, since LazyColumn rejects duplicate
                    // keys.
                    items(songs, key = { it.id }) { song ->
                        rw.lyrica.music.ui.components.SongCard(song, { openSong(song.id) }, {}, detail = true)
                    }
                }
            }
        }
    }
}
