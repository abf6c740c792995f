/*
 * Loads one event from the repository and shows it as a loading, error or detail page. The state
 * and the retry counter are both remembered per slug, and one effect keyed on the slug and the
 * counter does the fetch and writes the result back into the state. A retry from the error page
 * first sets the state to Loading and then bumps the counter, which restarts the effect. A null
 * result from the repository is turned into an exception, so a missing event and a failed call
 * both end on the error page.
 */
package rw.lyrica.music.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import rw.lyrica.music.data.EventsRepository
import rw.lyrica.music.data.model.EventItem
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage
import rw.lyrica.music.ui.theme.LyricaCard
import rw.lyrica.music.ui.theme.LyricaHello
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * One event, looked up by slug or id: image, title, date, time and venue, then "Sold out" or the
 * ticket link, which opens in the browser.
 */
@Composable
fun EventDetailScreen(slug: String, repository: EventsRepository, onBack: () -> Unit) {
    // Keyed on slug, so opening a different event starts again from Loading instead of briefly
    // showing the previous event.
    var state by remember(slug) { mutableStateOf<LoadState<EventItem>>(LoadState.Loading) }
    // Only a change in this value matters, because each change relaunches the effect below; it
    // also resets to 0 for a new slug.
    var attempt by remember(slug) { mutableStateOf(0) }
    // The running load is cancelled and started again whenever slug or attempt changes.
    LaunchedEffect(slug, attempt) {
        // The message falls back to "Event unavailable" only when the caught exception has no
        // message; a missing event shows "Event not found".
        state = runCatching { repository.event(slug) ?: throw NoSuchElementException("Event not found") }
            .fold({ LoadState.Loaded(it) }, { LoadState.Failed(it.localizedMessage ?: "Event unavailable") })
    }
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
        when (val current = state) {
            // Idle is drawn the same as Loading.
            LoadState.Idle, LoadState.Loading -> LoadingPage()
            is LoadState.Failed -> ErrorPage(current.message) {
                // Setting Loading first puts the spinner up at once, and incrementing attempt is
                // what actually triggers the new fetch.
                state = LoadState.Loading
                attempt++
            }
            is LoadState.Loaded -> {
                val event = current.value
                // Copied into a local val so that it can be smart-cast to non-null in the ticket
                // branch and captured by the click lambda.
                val ticketUrl = event.ticketUrl
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(event.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
                    // The image is cropped to a 16:9 frame, and the card colour fills the frame
                    // while the image is loading or if it never loads.
                    AsyncImage(
                        event.imageUrl,
                        event.title,
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(18.dp)).background(LyricaCard),
                        contentScale = ContentScale.Crop
                    )
                    if (event.isHappening) Text("Happening now", color = LyricaHello, fontWeight = FontWeight.Bold)
                    Text(event.displayDate, fontWeight = FontWeight.Bold)
                    // A null time or venue adds no line.
                    event.displayTime?.let { Text(it, color = LyricaMuted) }
                    event.displayVenue?.let { Text(it, color = LyricaMuted) }
                    // Sold out wins over the ticket link, and if the event is not sold out but has
                    // no ticket URL, neither line appears.
                    if (event.isSoldOut) {
                        Text("Sold out", fontWeight = FontWeight.Bold)
                    } else if (ticketUrl != null) {
                        // startActivity throws when no app handles the link; the tap then does nothing.
                        Button(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl))) } }) {
                            Text("Get tickets")
                        }
                    }
                }
            }
        }
    }
}
