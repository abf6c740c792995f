/*
 * Shows the stations tab. It holds the sort, the search text, a retry counter and the load state,
 * and reloads the station list whenever the catalog mode, sort, search text or counter changes.
 * Loaded stations fill a LazyVerticalGrid whose cells StationsGridItemContent builds. StationCard
 * opens a station by slug, and its play button hands the whole StationItem to the play callback.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import rw.lyrica.music.data.StationsRepository
import rw.lyrica.music.data.model.StationItem
import rw.lyrica.music.data.model.StationSort
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage
import rw.lyrica.music.ui.theme.LyricaCard
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * The stations tab: a search field, the StationSort chips and a grid of stations. A new catalog
 * mode (activeSource), sort or search text loads the list again; the repository sends the stored
 * catalog mode with each request.
 */
@Composable
fun StationsScreen(
    repository: StationsRepository,
    activeSource: String,
    onOpenStation: (String) -> Unit,
    onPlayAll: (StationItem) -> Unit,
) {
    // Sort and search are saveable, so they survive recreation. attempt and state use plain
    // remember, so a recreated screen starts at Loading and fetches again.
    var sort by rememberSaveable { mutableStateOf(StationSort.TRENDING) }
    var search by rememberSaveable { mutableStateOf("") }
    var attempt by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<LoadState<List<StationItem>>>(LoadState.Loading) }
    // activeSource is only a restart key and is not passed to stations. The search field writes
    // each keystroke straight into search, so every character restarts this effect and cancels the
    // request before it.
    LaunchedEffect(activeSource, sort, search, attempt) {
        // A success replaces the whole list. Any error other than cancellation becomes Failed with
        // its message, or with the fallback text when the message is null.
        state = runCatching { repository.stations(sort = sort, search = search).stations }
            // Newer search text cancelled this load; the restarted effect answers instead.
            .onFailure { if (it is CancellationException) throw it }
            .fold({ LoadState.Loaded(it) }, { LoadState.Failed(it.localizedMessage ?: "Couldn't load stations") })
    }
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Stations", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = searchPlaceholder,
            leadingIcon = searchLeadingIcon,
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is made per StationSort entry, in declaration order. The label is apiValue
            // with its first character upper-cased, so a value such as "top" shows as "Top".
            StationSort.entries.forEach { option ->
                FilterChip(sort == option, { sort = option }, { Text(option.apiValue.replaceFirstChar { it.uppercase() }) })
            }
        }
        when (val current = state) {
            LoadState.Idle, LoadState.Loading -> LoadingPage()
            is LoadState.Failed -> ErrorPage(current.message) {
                // Loading is set before attempt is bumped so the loader replaces the error right
                // away rather than after the reload ends.
                state = LoadState.Loading
                attempt++
            }
            is LoadState.Loaded -> {
                val stations = current.value
                // Adaptive fits as many columns of at least 156dp as the width allows, counting
                // the 14dp spacing. On a 400dp screen, 364dp is left after the 18dp side padding,
                // and (364 + 14) / (156 + 14) rounds down to 2 columns. At 360dp, the same sum
                // gives 1 column.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(156.dp),
                    contentPadding = PaddingValues(bottom = 150.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    // Cells are keyed by station id, so when a new sort or search reorders the
                    // list, each cell's state stays with its station.
                    items(stations.size, key = { stations[it].id }) { StationsGridItemContent(stations, onOpenStation, onPlayAll)(this, it) }
                }
            }
        }
    }
}

/**
 * The card opens the station by slug; its play button hands the whole station to onPlayStation.
 */
@Composable
internal fun StationCard(station: StationItem, openStation: (String) -> Unit, onPlayStation: (StationItem) -> Unit) {
    // The whole column takes the click that opens the station. The play button inside handles its
    // own taps, so pressing it plays without opening the station.
    Column(Modifier.fillMaxWidth().clickable { openStation(station.slug) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The cover is clipped to a rounded square, and the badge and play button are drawn over
        // it.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(18.dp)).background(LyricaCard)) {
            AsyncImage(station.coverUrl, station.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Custom stations get a dark translucent badge at the cover's top-left.
            if (station.isCustom) {
                Surface(
                    Modifier.align(Alignment.TopStart).padding(8.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color.Black.copy(alpha = 0.55f),
                    content = customBadge
                )
            }
            FilledIconButton(onClick = { onPlayStation(station) }, modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play ${station.name}")
            }
        }
        Text(station.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null or blank description falls back to the play count, for example "42 plays".
        Text(
            station.description.orEmpty().ifBlank { "${station.playCount} plays" },
            color = LyricaMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
