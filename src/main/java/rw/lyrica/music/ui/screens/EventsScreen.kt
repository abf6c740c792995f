/*
 * Loads the full event list from the repository and lays it out as an adaptive grid of cards. As
 * in the detail screen, a remembered state and retry counter drive a single effect that fetches
 * and stores a LoadState, and the error page's retry resets to Loading before bumping the counter.
 * Each grid cell is built by EventsScreenGridItem from the list and the cell index, and it is
 * given a callback that turns a tapped event into its slug for onOpenEvent. EventCard draws one
 * event and reports the whole event back when tapped.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import rw.lyrica.music.data.EventsRepository
import rw.lyrica.music.data.model.EventItem
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage
import rw.lyrica.music.ui.theme.LyricaCard
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * The events tab: every published event in a grid; a card opens its event by slug.
 */
@Composable
fun EventsScreen(repository: EventsRepository, onOpenEvent: (String) -> Unit) {
    // Not keyed, so the loaded list survives recomposition but is lost when the screen leaves
    // composition, which leads to a fresh load on return.
    var state by remember { mutableStateOf<LoadState<List<EventItem>>>(LoadState.Loading) }
    var attempt by remember { mutableStateOf(0) }
    // Keyed only on attempt, so it fetches once on entry and again after each retry.
    LaunchedEffect(attempt) {
        state = runCatching { repository.allEvents() }
            .fold({ LoadState.Loaded(it) }, { LoadState.Failed(it.localizedMessage ?: "Failed to load events") })
    }
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Events", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
        when (val current = state) {
            LoadState.Idle, LoadState.Loading -> LoadingPage()
            is LoadState.Failed -> ErrorPage(current.message) {
                // Loading is shown first, and the counter change then restarts the fetch.
                state = LoadState.Loading
                attempt++
            }
            is LoadState.Loaded -> {
                val events = current.value
                // Each column is at least 160dp wide; for example, a 364dp content width fits two
                // columns, since 2 × 160 plus 14dp spacing is 334.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    contentPadding = PaddingValues(bottom = 150.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    // Items are keyed by event id, so Compose throws if two events share an id.
                    items(events.size, key = { events[it].id }) { index ->
                        EventsScreenGridItem(events) { event -> onOpenEvent(event.slug) }(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Stretches the card to the full width of its grid cell.
 */
@Composable
internal fun EventCardGrid(event: EventItem, openEvent: (EventItem) -> Unit) {
    EventCard(event, openEvent, Modifier.fillMaxWidth())
}

/**
 * The event's image over its title, date and venue; tapping the card opens the event.
 */
@Composable
internal fun EventCard(event: EventItem, openEvent: (EventItem) -> Unit, modifier: Modifier) {
    // The whole column is clickable, text included, and it passes the full event so the caller
    // chooses which field to navigate by.
    Column(modifier.clickable { openEvent(event) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        AsyncImage(
            event.imageUrl,
            event.title,
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(18.dp)).background(LyricaCard),
            contentScale = ContentScale.Crop
        )
        // The title and venue are cut to one line, though a card without a venue is still one line
        // shorter than its neighbours.
        Text(event.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(event.displayDate, color = LyricaMuted, style = MaterialTheme.typography.bodySmall)
        event.displayVenue?.let {
            Text(it, color = LyricaMuted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
    }
}
