/*
 * Builds the search page: catalog-mode chips, the query field, and a body chosen by the LoadState
 * passed in. The query text and the selected result tab live here in saveable state, while results
 * arrive from the caller. When the state is Idle, the body shows genre cards drawn from the home
 * catalog. When it is Loaded, SearchResults shows a correction, suggestions, tabs and the hits of
 * the chosen tab. ArtistRow and GenreCard are the row and card layouts the page draws with.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.HomeCatalog
import rw.lyrica.music.data.model.SearchCatalog
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.ArtistArtwork
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage
import rw.lyrica.music.ui.theme.LyricaBorder
import rw.lyrica.music.ui.theme.LyricaCard
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * The catalog chips and the query field, then the genres of the home catalog while there is no
 * query, or the results under the ResultTab tabs. Typing goes to onQueryChange (the view model
 * debounces it); the keyboard's search action goes to onSearch.
 */
@Composable
fun SearchScreen(
    state: LoadState<SearchCatalog>,
    home: LoadState<HomeCatalog>,
    catalogMode: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onOpenSong: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
    onOpenGenre: (String) -> Unit,
    onCatalogModeChange: (String) -> Unit = {},
) {
    // Both values are saveable, so the typed text and the chosen tab survive activity recreation.
    // The results come from state, not from here.
    var query by rememberSaveable { mutableStateOf("") }
    var tab by rememberSaveable { mutableStateOf(ResultTab.TOP) }
    // setQuery keeps the field and the caller in step. The correction and suggestion taps reuse
    // it, so they update the field and reach onQueryChange exactly as typing does.
    val setQuery = { text: String ->
        query = text
        onQueryChange(text)
    }
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips compare catalogMode against two fixed strings, so any other mode selects
            // neither chip. The default onCatalogModeChange does nothing, so tapping a chip has no
            // effect unless a handler is passed.
            FilterChip(catalogMode == "rwanda", { onCatalogModeChange("rwanda") }, SearchScreenSingletons.rwandaLabel)
            FilterChip(catalogMode == "worldwide", { onCatalogModeChange("worldwide") }, SearchScreenSingletons.worldwideLabel)
        }
        OutlinedTextField(
            value = query,
            onValueChange = setQuery,
            modifier = Modifier.fillMaxWidth(),
            placeholder = SearchScreenSingletons.searchPlaceholder,
            leadingIcon = SearchScreenSingletons.searchIcon,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
        )
        // state is a parameter, so the smart casts below work without a local copy. On failure,
        // retry resends the current query through onSearch. The saved tab carries over to new
        // results, so the user's pick stays across queries.
        when (state) {
            // A blank query leaves the search Idle: the genres of the home lists, two a row.
            LoadState.Idle -> {
                val catalog = (home as? LoadState.Loaded)?.value
                // Genres are gathered from trending and new releases, duplicates are dropped in
                // first-seen order, and the rest are paired into rows. For example, genres a, b,
                // a, c, d give rows [a, b] and [c, d]. Five distinct genres would leave a last row
                // of one. Until home is Loaded, there are no rows.
                val rows = catalog?.let { (it.trending + it.newReleases).flatMap(Song::genres) }.orEmpty().distinct().chunked(2)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 150.dp)) {
                    item(content = SearchScreenSingletons.browseGenresHeader)
                    // GenreDiscoveryRowItem(rows, onOpenGenre) returns an item body, which is
                    // invoked with this item scope and the row index.
                    items(rows.size) { GenreDiscoveryRowItem(rows, onOpenGenre)(this, it) }
                }
            }
            LoadState.Loading -> LoadingPage()
            is LoadState.Failed -> ErrorPage(state.message) { onSearch(query) }
            is LoadState.Loaded -> SearchResults(state.value, tab, { tab = it }, setQuery, onOpenSong, onOpenArtist)
        }
    }
}

/**
 * The correction and the suggestions replace the query when tapped; the tabs pick the list.
 */
@Composable
private fun SearchResults(
    results: SearchCatalog,
    tab: ResultTab,
    onTab: (ResultTab) -> Unit,
    setQuery: (String) -> Unit,
    openSong: (String) -> Unit,
    openArtist: (String) -> Unit,
) {
    // Song rows hand their artist as an Artist; the artist route takes its slug.
    val openArtistOf = { artist: Artist -> openArtist(artist.slug) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The correction line appears only when the catalog carries one, and tapping it puts its
        // label in the field.
        results.correction?.let { correction ->
            Text(
                "Did you mean ${correction.label}?",
                Modifier.clickable { setQuery(correction.label) },
                color = MaterialTheme.colorScheme.primary
            )
        }
        if (results.suggestions.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(results.suggestions) { suggestion ->
                    SuggestionChip({ setQuery(suggestion.label) }, { Text("${suggestion.label} · ${suggestion.typeLabel}") })
                }
            }
        }
        // The selected index is the enum ordinal, so the tab order follows ResultTab's declaration
        // order through entries.
        TabRow(selectedTabIndex = tab.ordinal) {
            ResultTab.entries.forEach { entry ->
                Tab(selected = entry == tab, onClick = { onTab(entry) }, text = { Text(entry.label) })
            }
        }
        // count is the size of the list the current tab shows. At zero, the no-results item is
        // added and the items call below adds nothing.
        val count = when (tab) {
            ResultTab.TOP -> results.topResults.size
            ResultTab.ARTISTS -> results.artists.size
            ResultTab.SONGS -> results.songs.size
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 150.dp)) {
            if (count == 0) item(content = SearchScreenSingletons.noResultsItem)
            when (tab) {
                // Top hits get both openers: songs open by slug, and an artist goes through
                // openArtistOf, which turns the Artist into its slug.
                ResultTab.TOP -> items(count) { SearchHitItemContent(results.topResults, openSong, openArtistOf)(this, it) }
                ResultTab.ARTISTS -> items(count) { SearchResultsArtistItem(results.artists, openArtist)(this, it) }
                ResultTab.SONGS -> items(count) { SongItemContent(results.songs, openSong, openArtistOf)(this, it) }
            }
        }
    }
}

/**
 * Shows a 56dp artwork beside the name, which is cut to one line with an ellipsis, and a fixed
 * Artist label. The whole padded row takes the click.
 */
@Composable
internal fun ArtistRow(artist: Artist, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ArtistArtwork(artist, Modifier.size(56.dp))
        Column {
            Text(artist.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Artist", color = LyricaMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The caller's modifier comes first and the 72dp height is added after it, so a width or weight
 * set by the caller is kept.
 */
@Composable
internal fun GenreCard(genre: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(72.dp),
        shape = RoundedCornerShape(16.dp),
        color = LyricaCard,
        border = BorderStroke(1.dp, LyricaBorder)
    ) {
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
            Text(genre, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
