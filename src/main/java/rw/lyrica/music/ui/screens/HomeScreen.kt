/*
 * Renders the home tab as one vertically scrolling list: a pinned header with greeting, profile
 * button, catalog-mode chips and search entry, then horizontal rails of songs, artists, stations
 * and events. HomeScreen only lays out the LoadState values it is handed and reports taps through
 * callbacks; it never loads data itself. Each rail is a titled LazyRow keyed by item id, and each
 * has a grey placeholder built from SkeletonRail that stands in while its data is loading. The
 * home catalog state decides the rest of the list: placeholders while idle or loading, the rails
 * once loaded, or an error page with a retry when it fails.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.EventItem
import rw.lyrica.music.data.model.HomeCatalog
import rw.lyrica.music.data.model.RecommendedCatalog
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.data.model.StationItem
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.Artwork
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.theme.KawaiiMonaFontFamily
import rw.lyrica.music.ui.theme.LyricaBorder
import rw.lyrica.music.ui.theme.LyricaCard
import rw.lyrica.music.ui.theme.LyricaHello
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * Builds the home list from four independent load states, and only the home catalog state can
 * replace the list with a skeleton or an error; recommendations, stations and events can add items
 * or leave them out. Mode and search callbacks only report taps, so the caller must pass the new
 * catalogMode back in for a chip to change.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    state: LoadState<HomeCatalog>,
    recommendations: LoadState<RecommendedCatalog>,
    stations: LoadState<List<StationItem>> = LoadState.Idle,
    events: LoadState<List<EventItem>> = LoadState.Idle,
    signedIn: Boolean,
    profileImageUrl: String?,
    displayName: String? = null,
    catalogMode: String = "rwanda",
    onCatalogModeChange: (String) -> Unit = {},
    refresh: () -> Unit,
    openSong: (String) -> Unit,
    openArtist: (String) -> Unit,
    openStation: (String) -> Unit = {},
    openEvent: (String) -> Unit = {},
    openEvents: () -> Unit = {},
    openProfile: () -> Unit,
    onSearchNavigate: () -> Unit = {},
    onSearchQuery: (String) -> Unit = {}
) {
    // Local flag behind the pull-to-refresh spinner; it is not derived from state, so it must be
    // set and cleared by hand around refresh().
    var isRefreshing by remember { mutableStateOf(false) }
    // Keyed on state, so this runs only when a state different from the previous one arrives; a
    // pull that leaves state unchanged keeps the spinner showing.
    LaunchedEffect(state) {
        // A Loading state leaves the flag alone, so the spinner stays up through the reload;
        // Loaded, Failed or Idle clears it.
        if (state !is LoadState.Loading) isRefreshing = false
    }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            isRefreshing = true
            refresh()
        },
        modifier = Modifier.background(MaterialTheme.colorScheme.background)
    ) {
        // The 28dp spacing also separates the sticky header from the first rail, and HomeSkeleton
        // repeats it so the placeholders line up with the real rails.
        LazyColumn(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .fillMaxSize(),
            contentPadding = PaddingValues(bottom = 150.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp)
        ) {
            // stickyHeader is the Foundation API that needs the ExperimentalFoundationApi opt-in
            // above; the header stays pinned while rails scroll under it.
            stickyHeader {
                // The opaque background keeps scrolled rails from showing through the pinned
                // header, and the status-bar inset padding keeps the greeting below the system
                // bar.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background)
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                "Hello,",
                                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 28.sp, lineHeight = 32.sp),
                                color = LyricaHello,
                                fontFamily = KawaiiMonaFontFamily,
                                fontWeight = FontWeight.Normal
                            )
                            // The name appears only when signed in and non-blank; a signed-in user
                            // with a blank display name, or any signed-out user, sees "Welcome".
                            Text(
                                text = if (signedIn && !displayName.isNullOrBlank()) "$displayName 👋" else "Welcome",
                                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 28.sp, lineHeight = 32.sp),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontFamily = KawaiiMonaFontFamily,
                                fontWeight = FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        IconButton(
                            onClick = openProfile,
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                                    .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.24f), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.Person,
                                    contentDescription = "Sign in or open profile",
                                    modifier = Modifier.size(25.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )

                                // Drawn after the person icon inside the same Box, so the picture
                                // covers the icon; with a null or blank URL only the icon shows.
                                if (!profileImageUrl.isNullOrBlank()) {
                                    AsyncImage(
                                        model = profileImageUrl,
                                        contentDescription = "Profile image",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(CircleShape)
                                    )
                                }
                            }
                        }
                    }

                    // Catalog mode toggle
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Selection follows the catalogMode string exactly: "rwanda" selects
                        // Local, "worldwide" selects Worldwide, and any other value leaves both
                        // chips unselected.
                        FilterChip(
                            selected = catalogMode == "rwanda",
                            onClick = { onCatalogModeChange("rwanda") },
                            label = { Text("Local") }
                        )
                        FilterChip(
                            selected = catalogMode == "worldwide",
                            onClick = { onCatalogModeChange("worldwide") },
                            label = { Text("Worldwide") }
                        )
                    }

                    HomeSearchBar(onNavigate = onSearchNavigate, onQuery = onSearchQuery)
                }
            }
            // Added before the main when, so a Loaded recommendation rail sits above everything
            // else even while the home catalog is still loading or has failed; any other
            // recommendation state adds nothing, not even a skeleton.
            if (signedIn && recommendations is LoadState.Loaded) {
                item {
                    SongRail("For You", "Picked from your listening", recommendations.value.songs, openSong, openArtist)
                }
            }
            when (state) {
                // Idle is treated like Loading, so the skeleton covers the time before the first
                // fetch is even started.
                LoadState.Idle, LoadState.Loading -> item { HomeSkeleton() }
                is LoadState.Loaded -> {
                    item { SongRail("Trending Now", "", state.value.trending, openSong, openArtist) }
                    item { ArtistRail(state.value.featuredArtists, openArtist) }
                    item { SongRail("New Releases", "", state.value.newReleases, openSong, openArtist) }
                    // Stations and events are considered only once the home catalog has loaded; an
                    // empty loaded list or an Idle or Failed state adds no item at all, and only
                    // Loading shows a placeholder.
                    if (stations is LoadState.Loaded) {
                        if (stations.value.isNotEmpty()) item { StationRail(stations.value, openStation) }
                    } else if (stations is LoadState.Loading) {
                        item { StationsRailSkeleton() }
                    }
                    if (events is LoadState.Loaded) {
                        if (events.value.isNotEmpty()) item { EventsSection(events.value, openEvent, openEvents) }
                    } else if (events is LoadState.Loading) {
                        item { EventsSectionSkeleton() }
                    }
                }
                is LoadState.Failed -> item {
                    // fillParentMaxHeight sizes the error box to 60% of the list's visible height,
                    // so the retry page keeps a stable height inside the scrolling list.
                    Box(Modifier.fillParentMaxHeight(0.6f), contentAlignment = Alignment.TopStart) {
                        ErrorPage(state.message, refresh)
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeSearchBar(onNavigate: () -> Unit, onQuery: (String) -> Unit = {}) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clickable(onClick = onNavigate),
        shape = RoundedCornerShape(28.dp),
        color = LyricaCard,
        border = BorderStroke(1.dp, LyricaBorder)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(Icons.Default.Search, contentDescription = null)
            Text("Search")
        }
    }
}

/**
 * A titled horizontal strip of 168dp-wide song tiles; a blank subtitle drops the second line, as
 * "Trending Now" and "New Releases" do.
 */
@Composable
fun SongRail(title: String, subtitle: String, songs: List<Song>, openSong: (String) -> Unit, openArtist: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Song ids are the item keys, so they must be unique within one rail just as artist
            // ids must; each tile also receives the full songs list.
            items(songs, key = { it.id }) { song ->
                SongRailItem(
                    song = song,
                    songs = songs,
                    openSong = openSong,
                    openArtist = openArtist,
                    modifier = Modifier.width(168.dp)
                )
            }
        }
    }
}

@Composable
private fun StationRail(stations: List<StationItem>, openStation: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            Text("Stations", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, color = MaterialTheme.colorScheme.onSurface)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Station ids key the items, so duplicates within the list are not allowed.
            items(stations, key = { it.id }) { station ->
                StationRailItem(station = station, openStation = openStation)
            }
        }
    }
}

/**
 * Always titled "Artists"; the home screen passes no subtitle, so only the title line shows.
 */
@Composable
private fun ArtistRail(artists: List<Artist>, openArtist: (String) -> Unit, subtitle: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            Text("Artists", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Artist ids serve as keys and must be unique. Each item gets a callback already bound
            // to its own slug, unlike the song rail.
            items(artists, key = { it.id }) { artist ->
                ArtistRailItem(
                    artist = artist,
                    openArtist = { openArtist(artist.slug) },
                    modifier = Modifier.width(112.dp)
                )
            }
        }
    }
}

/**
 * One song tile: the cover and title open the song, the artist line opens its artist.
 */
@Composable
private fun SongRailItem(song: Song, songs: List<Song>, openSong: (String) -> Unit, openArtist: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the artwork and title share this click target; the artist line below is a sibling
        // with its own handler, so a tap on it opens the artist instead of the song.
        Column(Modifier.clickable(onClick = SongRailOpenSong(song, openSong)), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Artwork(song, Modifier.fillMaxWidth().aspectRatio(1f), 18)
            Text(song.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(
            song.artistName,
            modifier = Modifier.clickable(onClick = SongRailOpenArtist(song, openArtist)),
            color = LyricaMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Header row with a "See all" button that opens the full events list, above a rail of individual
 * event cards.
 */
@Composable
private fun EventsSection(events: List<EventItem>, openEvent: (String) -> Unit, openEvents: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Upcoming Events", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            TextButton(onClick = openEvents) { Text("See all") }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Items are addressed by index, with keys read from events[index].id;
            // EventsSectionItem gets the list plus a callback that turns a tapped event into its
            // slug, and the function it returns is invoked with the item scope and index.
            items(events.size, key = { events[it].id }) { index ->
                EventsSectionItem(events) { event -> openEvent(event.slug) }(this, index)
            }
        }
    }
}

@Composable
internal fun EventCardHome(event: EventItem, openEvent: (EventItem) -> Unit) {
    // The fixed 240dp width matches the tile width EventsSectionSkeleton uses.
    EventCard(event, openEvent, Modifier.width(240.dp))
}

/**
 * A grey title bar over a row of three grey tiles, standing in for a rail while it loads.
 */
@Composable
private fun SkeletonRail(tileWidth: Dp, tileHeight: Dp) {
    // No scrolling is needed here, so the 18dp side padding goes on the Column itself, where real
    // rails use LazyRow content padding; the three tiles are drawn whatever the tile width.
    Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.size(140.dp, 24.dp).clip(RoundedCornerShape(8.dp)).background(LyricaCard))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            repeat(3) { Box(Modifier.size(tileWidth, tileHeight).clip(RoundedCornerShape(18.dp)).background(LyricaCard)) }
        }
    }
}

@Composable
private fun HomeSkeleton() {
    // Three placeholder rails match the loaded order and tile widths: Trending (168dp), Artists
    // (112dp), New Releases (168dp), spaced 28dp like the list.
    Column(verticalArrangement = Arrangement.spacedBy(28.dp)) {
        SkeletonRail(168.dp, 168.dp)
        SkeletonRail(112.dp, 112.dp)
        SkeletonRail(168.dp, 168.dp)
    }
}

/**
 * Placeholder shown only while stations are in the Loading state after the home catalog has
 * loaded.
 */
@Composable
private fun StationsRailSkeleton() = SkeletonRail(154.dp, 154.dp)

/**
 * 240dp-wide tiles, the same width as EventCardHome, so the placeholder occupies the events rail's
 * space while events load.
 */
@Composable
private fun EventsSectionSkeleton() = SkeletonRail(240.dp, 135.dp)
