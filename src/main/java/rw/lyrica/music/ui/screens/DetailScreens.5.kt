package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import rw.lyrica.music.data.CatalogRepository
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.PersonalizationController
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage
import rw.lyrica.music.ui.components.OfflinePageView
import rw.lyrica.music.ui.components.localIsOnline
import rw.lyrica.music.ui.components.localPersonalizationController

private fun songPageRemoveDownload(repository: DownloadRepository, song: Song) {
    repository.remove(song.id)
}

@Composable
fun ArtistDetailScreen(slug: String, repository: CatalogRepository, openSong: (String) -> Unit) {
    val online = localIsOnline.current
    // Keyed on slug, so opening a different artist discards the old result and starts again from
    // Loading.
    var state by remember(slug) { mutableStateOf<LoadState<Pair<Artist, List<Song>>>>(LoadState.Loading) }
    // Re-runs only when slug changes. Any exception from either call becomes Failed, with a
    // fallback text when it has no message.
    LaunchedEffect(slug) {
        state = runCatching {
            val artist = repository.artist(slug)
            // Runs after the artist lookup because the song query takes the fetched Artist, not
            // the slug.
            val tracks = repository.songsForArtist(artist)
            LoadState.Loaded(artist to tracks)
        }.getOrElse { LoadState.Failed(it.localizedMessage ?: "Artist unavailable") }
    }
    // Binding the state to a local lets each branch smart-cast it to its LoadState subtype.
    when (val value = state) {
        LoadState.Idle, LoadState.Loading -> LoadingPage()
        is LoadState.Failed -> if (!online && state !is LoadState.Loaded) OfflinePageView("Connect to the internet to view artist details.")
        else ErrorPage(value.message) {
            state = LoadState.Loading
        }

        is LoadState.Loaded -> ArtistPage(value.value.first, value.value.second, openSong)
    }
}

@Composable
private fun ArtistPage(artist: Artist, songs: List<Song>, openSong: (String) -> Unit) {
    val context = LocalContext.current
    val personalization = localPersonalizationController.current
    val followedIds = personalization.followedArtistIds.collectAsState()
    val online = localIsOnline.current
    // Keyed on artist.id, so personalization loads once per artist.
    LaunchedEffect(artist.id) { personalization.loadArtist(artist.id) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        artistPageItems(online, artist, songs, personalization, followedIds, context, openSong)
    }
}
