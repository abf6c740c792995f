/*
 * Builds the detail screens: a song page, an artist page, a genre listing and the downloads list.
 * The song, artist and genre screens each keep a LoadState in remembered state keyed on their slug
 * or name, fill it from a LaunchedEffect keyed on that key plus a retry counter, and switch
 * between loading, error and content views. Retrying sets Loading and bumps the counter, which
 * runs the effect again. The song screen also posts a view event and, when loading fails, rebuilds
 * the song from its downloaded files. Download progress, likes, saves and follows come from state
 * flows collected in composition, so the pages redraw when those change.
 */
package rw.lyrica.music.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.data.CatalogRepository
import rw.lyrica.music.data.DownloadPhase
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.data.DownloadUiState
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.LyricLine
import rw.lyrica.music.data.model.Lyrics
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.data.model.SongDetail
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.PersonalizationController
import rw.lyrica.music.ui.components.Artwork
import rw.lyrica.music.ui.components.CatalogVideoPlayer
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage
import rw.lyrica.music.ui.components.LocalDownloadRepository
import rw.lyrica.music.ui.components.LocalIsOnline
import rw.lyrica.music.ui.components.LocalPersonalizationController
import rw.lyrica.music.ui.components.LocalPlaybackController
import rw.lyrica.music.ui.components.OfflinePageView
import rw.lyrica.music.ui.components.resolveCatalogVideoSource

// Loads the song and its artist's other songs and reports a view event; if that fails, falls
// back to the downloaded copy of the song. Shows the loading, error or song page.
@Composable
fun SongDetailScreen(
    slug: String,
    repository: CatalogRepository,
    config: AppConfig,
    network: NetworkClient,
    downloads: DownloadRepository,
    openSong: (String) -> Unit,
    openArtist: (String) -> Unit,
    openGenre: (String) -> Unit = {},
    onBack: () -> Unit = {},
    signedIn: Boolean = true,
    onAuthRequired: () -> Unit = {},
) {
    // Keyed on slug, so opening another song starts again from Loading instead of briefly showing
    // the previous song.
    var state by remember(slug) { mutableStateOf<LoadState<Pair<SongDetail, List<Song>>>>(LoadState.Loading) }
    // Retry counter. It is part of the effect key below, so incrementing it reruns the load for
    // the same slug.
    var attempt by remember(slug) { mutableStateOf(0) }
    // Runs in the composition's coroutine scope. It is cancelled if the slug changes or this
    // screen leaves the composition, so a stale result is never assigned.
    LaunchedEffect(slug, attempt) {
        state = runCatching {
            val detail = repository.song(slug)
            // A song with no artist slug skips the artist lookup, and its related list ends up
            // empty.
            val artist = detail.song.artistSlug?.let { repository.artist(it) }
            // Drops the current song from the artist's songs, so the related row never links back
            // to this page.
            val more = artist?.let { repository.songsForArtist(it) }.orEmpty().filter { it.id != detail.song.id }
            // The view event is a hand-built JSON body carrying the song id, event type "view" and
            // source "app".
            val body = """{"songId":"${detail.song.id}","eventType":"view","source":"app"}""".toRequestBody("application/json".toMediaType())
            // execute() blocks until the response arrives, so the posts run on the IO dispatcher
            // rather than the caller's thread.
            withContext(Dispatchers.IO) {
                // Strips surrounding whitespace and then slashes from the events path, which is
                // appended directly after each base URL.
                val path = NetworkClient.EVENTS_PATH.trim().trim('/')
                // Posts to both the primary and the fallback URL, even when the first succeeds.
                // Each post has its own runCatching, so a failed or refused event never fails the
                // song load. Closing the response releases its connection.
                listOf("${config.primaryBackendUrl}$path", "${config.fallbackBaseUrl}$path").forEach { url ->
                    runCatching { network.client.newCall(Request.Builder().url(url).post(body).build()).execute().close() }
                }
            }
            // The loaded value pairs the song detail with the filtered related songs.
            detail to more
        }.recoverCatching { throwable ->
            val downloaded = downloads.state.value.downloads.firstOrNull { it.song.slug == slug } ?: throw throwable
            // Counts the offline view through the download repository, since no event is posted on
            // this path.
            downloads.incrementView(downloaded.song.id)
            // Null when the download has no lyrics file, which leaves the page without a lyrics
            // section.
            val lyrics = downloaded.localLyricsPath?.let { path ->
                val file = java.io.File(path)
                // A lyrics file may hold either serialized Lyrics or plain text, so JSON is tried
                // first.
                runCatching {
                    // ignoreUnknownKeys lets the JSON carry extra fields without making decoding
                    // fail.
                    Json { ignoreUnknownKeys = true }.decodeFromString<Lyrics>(file.readText())
                }.getOrElse {
                    // The file is read again as plain text. If the file is missing this read
                    // throws as well, and the load ends in Failed.
                    val plain = file.readText()
                    // Each non-blank line, trimmed, becomes one LyricLine whose first two fields
                    // are null; for example "a\n\n  b " yields the lines "a" and "b".
                    Lyrics(plain, plain.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.map { LyricLine(null, null, it) })
                }
            }
            // Points playback at the local audio file through a file URI. This also makes audioUrl
            // non-blank, so the play controls are enabled offline.
            val localSong = downloaded.song.copy(
                audioUrl = java.io.File(downloaded.localAudioPath).toURI().toString(),
                coverUrl = downloaded.localArtworkPath?.let { java.io.File(it).toURI().toString() } ?: downloaded.song.coverUrl,
            )
            // The offline result has no related songs, so the related heading is left out.
            SongDetail(localSong, lyrics) to emptyList()
        }.fold({ LoadState.Loaded(it) }, { LoadState.Failed(it.localizedMessage ?: "Song unavailable") })
    }
    // Idle and Loading both show the loading page; only Loaded reaches SongPage.
    when (val selected = state) {
        LoadState.Idle, LoadState.Loading -> LoadingPage()
        is LoadState.Failed -> ErrorPage(selected.message) {
            // Setting Loading before bumping attempt shows the spinner at once instead of the old
            // error while the effect restarts.
            state = LoadState.Loading
            attempt++
        }
        is LoadState.Loaded -> SongPage(selected.value.first, selected.value.second, openSong, openArtist, openGenre, onBack, signedIn, onAuthRequired)
    }
}

// The loaded song page. Playback, personalization and downloads come from the composition
// locals LyricaApp provides; downloading needs a signed-in user.
@Composable
private fun SongPage(
    detail: SongDetail,
    related: List<Song>,
    openSong: (String) -> Unit,
    openArtist: (String) -> Unit,
    openGenre: (String) -> Unit,
    onBack: () -> Unit,
    signedIn: Boolean,
    onAuthRequired: () -> Unit,
) {
    // Every section below is built from this song, whether it was loaded from the network or
    // rebuilt from a download.
    val song = detail.song
    val personalization = LocalPersonalizationController.current
    val repository = LocalDownloadRepository.current
    // Menu open flag keyed on song.id, so navigating to a related song starts with the menu
    // closed.
    val menuState = remember(song.id) { mutableStateOf(false) }
    // Keyed on song.id, so the liked and saved state loads once per song.
    LaunchedEffect(song.id) { personalization.loadSong(song.id) }
    // The liked, saved and download states are passed down as State objects, so their values are
    // read where the menu and the playback row draw them.
    val likedIds = personalization.likedIds.collectAsState()
    val savedIds = personalization.savedIds.collectAsState()
    val downloadState = repository.state.collectAsState()
    val context = LocalContext.current
    val controller = LocalPlaybackController.current
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Audio counts as available only for a non-blank audioUrl. Missing lyrics become an empty
        // list, and a tapped related song opens by its slug.
        songPageContent(
            related, song, onBack, context, menuState, controller, !song.audioUrl.isNullOrBlank(), personalization, openArtist,
            likedIds, savedIds, openGenre, downloadState, repository, signedIn, onAuthRequired, detail.lyrics?.lines.orEmpty(),
        ) { openSong(it.slug) }
    }
}

// Fills the song page's lazy column: header row with its buttons and menu, artwork,
// title and metadata, the playback section, the lyrics, related songs and the music video.
private fun LazyListScope.songPageContent(
    related: List<Song>,
    song: Song,
    onBack: () -> Unit,
    context: Context,
    menuState: MutableState<Boolean>,
    controller: PlaybackController,
    audioAvailable: Boolean,
    personalization: PersonalizationController,
    onArtistClick: (String) -> Unit,
    likedIds: State<Set<String>>,
    savedIds: State<Set<String>>,
    onGenreClick: (String) -> Unit,
    downloadState: State<DownloadUiState>,
    repository: DownloadRepository,
    canDownload: Boolean,
    onAuthRequired: () -> Unit,
    lyrics: List<LyricLine>,
    onSongClick: (Song) -> Unit
) {
    // Header row; statusBarsPadding keeps the buttons below the status bar, since this list has no
    // top app bar.
    item {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back, then a weighted spacer that pushes share and the menu to the right edge.
            IconButton(onClick = onBack, content = DetailScreensSingletons.whiteBackIcon)
            Spacer(Modifier.weight(1f))
            // Shares a link built from the song's slug through the system chooser.
            IconButton(onClick = { shareSong(context, song) }, content = DetailScreensSingletons.shareIcon)
            // The Box anchors the dropdown to the more-options button.
            Box {
                // Only this button opens the menu; every menu item and a dismiss close it again.
                IconButton(onClick = { menuState.value = true }, content = DetailScreensSingletons.moreOptionsIcon)
                DropdownMenu(
                    expanded = menuState.value,
                    onDismissRequest = { menuState.value = false }
                ) {
                    // The play actions in the menu are disabled when the song has no audio.
                    SongDropdownItems(
                        controller,
                        song,
                        audioAvailable,
                        personalization,
                        onArtistClick,
                        menuState,
                        likedIds,
                        savedIds
                    )
                }
            }
        }
    }
    item {
        // Square artwork, as wide as the list.
        Artwork(song, Modifier.fillMaxWidth().aspectRatio(1f), 20)
    }
    item {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                song.title,
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium
            )
            // Tapping the artist name navigates only when the song has an artist slug; otherwise
            // the tap does nothing.
            Text(
                song.artistName,
                modifier = Modifier.clickable { song.artistSlug?.let { onArtistClick(it) } },
                color = Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.titleLarge
            )
            // Joins whichever parts exist: first genre, first four characters of the release date,
            // and views when above zero. For example genres ["Afrobeat"], releaseDate "2021-05-03"
            // and 1500 views give "Afrobeat · 2021 · 1.5K views". Tapping opens the first genre,
            // if any.
            Text(
                listOfNotNull(
                    song.genres.firstOrNull(),
                    song.releaseDate?.take(4),
                    if (song.viewCount > 0) "${formatCount(song.viewCount)} views" else null
                ).joinToString(" \u00b7 "),
                modifier = Modifier.clickable { song.genres.firstOrNull()?.let { onGenreClick(it) } },
                color = Color.White.copy(alpha = 0.6f)
            )
        }
    }
    item {
        // Play and download controls, plus any download error or missing-audio notice.
        songPageItem(song, audioAvailable, downloadState, controller, repository, canDownload, onAuthRequired)
    }
    // All lyric lines go in one list item, so the lyrics scroll as a block.
    if (lyrics.isNotEmpty()) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Lyrics", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                lyrics.forEach { Text(it.text, color = Color.White.copy(alpha = 0.72f)) }
            }
        }
    }
    // The heading appears only with related songs; its tap is disabled when there is no artist
    // slug to open.
    if (related.isNotEmpty()) {
        item {
            Text(
                "More by ${song.artistName}",
                modifier = Modifier.clickable(enabled = song.artistSlug != null) {
                    song.artistSlug?.let { onArtistClick(it) }
                },
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
    // This item is added even when related is empty, in which case the row has no tiles.
    item {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Keys are song ids, and lazy list keys must be unique within the row.
            items(related, key = { it.id }) { item ->
                SongTile(item, onClick = { onSongClick(item) }, onArtistClick = onArtistClick)
            }
        }
    }
    // Copied to a local so the null check below smart-casts it.
    val lyricsVideoUrl = song.lyricsVideoUrl
    if (lyricsVideoUrl != null) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Music Video",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                // A URL that resolveCatalogVideoSource cannot turn into a source shows the
                // unavailable text instead of a player.
                resolveCatalogVideoSource(lyricsVideoUrl)?.let { source ->
                    CatalogVideoPlayer(
                        source,
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp))
                    )
                } ?: Text(
                    "This video URL is unavailable.",
                    color = Color.White.copy(alpha = 0.7f)
                )
            }
        }
    }
    // Trailing spacer item at the bottom of the list.
    item(content = DetailScreensSingletons.bottomSpacerItem)
}

/**
 * Sends the link as plain text. createChooser makes Android ask for a target app every time
 * instead of reusing a default.
 */
private fun shareSong(context: Context, song: Song) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "https://music-site.example/songs/${song.slug}")
    }
    context.startActivity(Intent.createChooser(intent, "Share song"))
}

/**
 * Menu entries for one song. Every click first sets menuOpen to false, so the menu closes before
 * the action runs.
 */
@Composable
internal fun ColumnScope.SongDropdownItems(
    controller: PlaybackController,
    song: Song,
    enabled: Boolean,
    personalization: PersonalizationController,
    onArtistClick: (String) -> Unit,
    menuOpen: MutableState<Boolean>,
    likedIds: State<Set<String>>,
    savedIds: State<Set<String>>,
) {
    // Play now, play next and add to queue all depend on enabled, which callers set from audio
    // availability.
    DropdownMenuItem(
        text = DetailScreensSingletons.playNowText,
        leadingIcon = DetailScreensSingletons.playNowIcon,
        enabled = enabled,
        onClick = { menuOpen.value = false; controller.play(song) },
    )
    DropdownMenuItem(
        text = DetailScreensSingletons.playNextText,
        leadingIcon = DetailScreensSingletons.playNextIcon,
        enabled = enabled,
        onClick = { menuOpen.value = false; controller.playNext(song) },
    )
    DropdownMenuItem(
        text = DetailScreensSingletons.addToQueueText,
        leadingIcon = DetailScreensSingletons.addToQueueIcon,
        enabled = enabled,
        onClick = { menuOpen.value = false; controller.addToQueue(song) },
    )
    HorizontalDivider()
    // The label and icon read likedIds at draw time, so the entry shows Unlike with a filled heart
    // for a liked song. A click toggles through the personalization controller.
    DropdownMenuItem(
        text = { Text(if (likedIds.value.contains(song.id)) "Unlike" else "Like") },
        leadingIcon = {
            Icon(if (likedIds.value.contains(song.id)) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null)
        },
        onClick = { menuOpen.value = false; personalization.toggleLike(song.id) },
    )
    // The same pattern for saves, with a filled star when the song id is in savedIds.
    DropdownMenuItem(
        text = { Text(if (savedIds.value.contains(song.id)) "Unsave" else "Save") },
        leadingIcon = {
            Icon(if (savedIds.value.contains(song.id)) Icons.Default.Star else Icons.Default.StarBorder, null)
        },
        onClick = { menuOpen.value = false; personalization.toggleSave(song.id) },
    )
    // Shown only when there is an artist slug. The !! in the click relies on this check, since the
    // property cannot be smart-cast.
    if (song.artistSlug != null) {
        DropdownMenuItem(
            text = DetailScreensSingletons.goToArtistText,
            leadingIcon = DetailScreensSingletons.goToArtistIcon,
            onClick = { menuOpen.value = false; onArtistClick(song.artistSlug!!) },
        )
    }
}

// Draws the per-song row of the list: the play and download buttons, the download
// progress or phase label, and any error or audio-unavailable notice.
@Composable
private fun LazyItemScope.songPageItem(song: Song, audioAvailable: Boolean, downloadState: State<DownloadUiState>, controller: PlaybackController, repository: DownloadRepository, canDownload: Boolean, onAuthRequired: () -> Unit) {
    // Download tasks are looked up by song id. A missing entry means no transfer is in progress or
    // recorded for this song.
    val task = songPageDownloadState(downloadState).tasks[song.id]
    // A null progress is drawn as an indeterminate spinner.
    val downloadProgress = task?.progress
    // The song counts as downloaded when any stored download carries its id.
    val downloaded = songPageDownloadState(downloadState).downloads.any { it.song.id == song.id }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Shuffle button; its content comes from the shared singletons.
        FilledTonalButton(
            onClick = {},
            content = DetailScreensSingletons.shuffleButtonContent,
        )
        // Opens the full player as playback starts, and is disabled without audio.
        Button(
            onClick = { controller.play(song, openPlayer = true) },
            enabled = audioAvailable,
            content = DetailScreensSingletons.playButtonContent,
        )
        // Priority order: an active task shows progress, then an existing download offers removal,
        // then a signed-in user can download, and anyone else is offered sign-in. A FAILED or
        // CANCELLED task falls through to those buttons.
        if (task != null && task.phase !in setOf(DownloadPhase.FAILED, DownloadPhase.CANCELLED)) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    if (downloadProgress != null) {
                        CircularProgressIndicator(
                            progress = { downloadProgress },
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 2.5.dp,
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 2.5.dp,
                        )
                    }
                }
                // The phase enum name in sentence case; for example FAILED becomes "Failed".
                Text(
                    text = task.phase.name.lowercase().replaceFirstChar { it.uppercase() },
                    color = Color.White.copy(alpha = .80f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } else if (downloaded) {
            // Removes at once by song id, with no confirmation here, unlike the downloads list.
            FilledTonalButton(
                onClick = { songPageRemoveDownload(repository, song) },
                content = DetailScreensSingletons.removeDownloadButtonContent,
            )
        } else if (canDownload) {
            // Starts a download through the repository; without audio there is nothing to fetch,
            // so the button is disabled.
            FilledTonalButton(
                onClick = { repository.download(song) },
                enabled = audioAvailable,
                content = DetailScreensSingletons.downloadButtonContent,
            )
        } else {
            // Not signed in: the button asks for sign-in instead of downloading.
            FilledTonalButton(
                onClick = onAuthRequired,
                content = DetailScreensSingletons.signInButtonContent,
            )
        }
        }
    }
    // Shown for any task that carries an error, including a failed task whose row already fell
    // back to the download button.
    task?.error?.let {
        Text(it, color = MaterialTheme.colorScheme.errorContainer, style = MaterialTheme.typography.bodySmall)
    }
    // Shown whenever the song has no audio URL, below the buttons.
    if (!audioAvailable) Text("R2 audio is unavailable. Video viewing remains available below.", color = Color.White.copy(alpha = .75f), style = MaterialTheme.typography.bodySmall)
}

/**
 * Delegates removal of the song's download to the repository, keyed by song id.
 */
private fun songPageRemoveDownload(repository: DownloadRepository, song: Song) {
    repository.remove(song.id)
}

/**
 * Loads an artist by slug and shows the loading, offline, error or artist page.
 */
@Composable
fun ArtistDetailScreen(slug: String, repository: CatalogRepository, openSong: (String) -> Unit) {
    // Read at composition time, so losing connectivity swaps a failed page for the offline view on
    // the next recomposition.
    val online = LocalIsOnline.current
    // Keyed on slug, so another artist starts again from Loading.
    var state by remember(slug) { mutableStateOf<LoadState<Pair<Artist, List<Song>>>>(LoadState.Loading) }
    var attempt by remember(slug) { mutableStateOf(0) }
    // Re-runs when slug changes or a retry bumps attempt. Any exception from either call becomes
    // Failed, with a fallback text when it has no message.
    LaunchedEffect(slug, attempt) {
        state = runCatching {
            // The songs lookup needs the loaded Artist, so the two calls run in sequence.
            val artist = repository.artist(slug)
            val tracks = repository.songsForArtist(artist)
            LoadState.Loaded(artist to tracks)
        }.getOrElse { LoadState.Failed(it.localizedMessage ?: "Artist unavailable") }
    }
    // On failure, offline users get the offline page without a retry button; online users get the
    // error page with retry.
    when (val value = state) {
        LoadState.Idle, LoadState.Loading -> LoadingPage()
        is LoadState.Failed -> if (!online && state !is LoadState.Loaded) OfflinePageView("Connect to the internet to view artist details.")
        else ErrorPage(value.message) {
            // Shows the spinner, then reruns the effect through the attempt key.
            state = LoadState.Loading
            attempt++
        }

        is LoadState.Loaded -> ArtistPage(value.value.first, value.value.second, openSong)
    }
}

/**
 * Artist page: loads follow state per artist and fills a lazy column from the loaded artist and
 * songs.
 */
@Composable
private fun ArtistPage(artist: Artist, songs: List<Song>, openSong: (String) -> Unit) {
    val context = LocalContext.current
    val personalization = LocalPersonalizationController.current
    // Followed artist ids are passed on as State, so follow changes redraw the page content.
    val followedIds = personalization.followedArtistIds.collectAsState()
    // Keyed on artist.id, so follow state loads once per artist shown.
    LaunchedEffect(artist.id) { personalization.loadArtist(artist.id) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The page is shown only once the artist and songs have loaded.
        artistLazyListContent(isLoaded = true, artist, songs, personalization, followedIds, context, openSong)
    }
}

/**
 * Shortens counts to one decimal place with a K or M suffix: 2_345_678 gives "2.3M", 1_500 gives
 * "1.5K", and 999 stays "999". String.format uses the default locale, so the decimal separator can
 * be a comma.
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
    // Retry counter, reset when the genre changes.
    var attempt by remember(name) { mutableStateOf(0) }
    // Keyed on name, so picking another genre cancels the running search and starts a new one; a
    // retry bumps attempt to run it again.
    LaunchedEffect(name, attempt) {
        state.value = runCatching {
            // Search by the genre name and keep only the songs tagged with that genre.
            val r = repository.search(name)
            // Keeps a song only if one of its genres equals the name, ignoring case. With name
            // "rock", a song tagged "Rock" stays, while one tagged "Rock Pop", or matching only by
            // title, is dropped.
            r.songs.filter { s -> s.genres.any { it.equals(name, ignoreCase = true) } }
        }.fold(
            { LoadState.Loaded(it) },
            { t -> LoadState.Failed(t.localizedMessage ?: "Genre unavailable") }
        )
    }
    // Applies the status bar inset itself, since this screen has no Scaffold.
    Column(Modifier.windowInsetsPadding(WindowInsets.statusBars)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                content = DetailScreensSingletons.backIcon
            )
            Text(
                text = name,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Black
            )
        }

        // The header stays visible in every state; only the area below it changes.
        when (val s = state.value) {
            LoadState.Idle, LoadState.Loading -> LoadingPage()
            is LoadState.Failed -> ErrorPage(s.message) {
                state.value = LoadState.Loading
                attempt++
            }
            is LoadState.Loaded -> {
                val songs = s.value
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)
                ) {
                    // Cards are keyed by song id, and tapping one opens the song by its slug.
                    items(songs, key = { it.id }) { song ->
                        rw.lyrica.music.ui.components.SongCard(song, { openSong(song.slug) }, {}, detail = true)
                    }
                }
            }
        }
    }
}

// Downloads screen: an empty message, or a list of downloaded songs and their transfer tasks.
@Composable
fun DownloadsScreen(
    repository: DownloadRepository,
    controller: PlaybackController,
    onBack: () -> Unit
) {
    // Collected here so the screen redraws whenever downloads or tasks change.
    val state by repository.state.collectAsState()
    val online = LocalIsOnline.current
    // Id of the download awaiting removal; a non-null value shows the confirmation dialog.
    val selectedSong = remember { mutableStateOf<String?>(null) }
    // The empty message needs no downloads and no tasks; a queued task alone is enough to show the
    // list.
    DetailScaffold("Downloads", onBack) { padding ->
        if (state.downloads.isEmpty() && state.tasks.isEmpty()) {
            // message: no downloads or queued work yet
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.Download,
                        null,
                        Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        "No Downloads Yet",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        "Download songs for offline listening.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // While offline, the banner leads the list.
                if (!online) item(content = DetailScreensSingletons.offlineBannerItem)
                // Finished downloads come first, keyed by song id, each given the shared selection
                // holder.
                items(state.downloads, key = { it.song.id }) { DownloadedSongItem(it, controller, selectedSong) }
                // Then one item per transfer task, keyed by its map key, which is also the key
                // passed to remove.
                state.tasks.forEach { (key, task) ->
                    item(key = key) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(task.title, fontWeight = FontWeight.SemiBold)
                            // Size text appears only when the total is known, with both byte
                            // counts divided by 1024 * 1024 to show megabytes.
                            val size = task.totalBytes?.let { total ->
                                " · ${task.bytesReceived / (1024 * 1024)} MB / ${total / (1024 * 1024)} MB"
                            }.orEmpty()
                            Text(
                                task.phase.name.lowercase().replaceFirstChar(Char::uppercase) + size,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // A known progress gives a determinate bar; a null progress gives an
                            // indeterminate one.
                            task.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                                ?: LinearProgressIndicator(Modifier.fillMaxWidth())
                            task.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            // The same remove call dismisses a failed task or cancels a running
                            // one, and only the label differs.
                            TextButton(onClick = { repository.remove(key) }) {
                                Text(if (task.phase == DownloadPhase.FAILED) "Dismiss" else "Cancel")
                            }
                        }
                    }
                }
            }
        }
    }
    // A row's remove button only selects its song id; the download is removed once confirmed.
    if (downloadsSelectedKey(selectedSong) != null) {
        // Dismissing the dialog clears the selection without removing anything.
        AlertDialog(
            onDismissRequest = { selectDownload(selectedSong, null) },
            confirmButton = { DownloadsDeleteButton(repository, selectedSong) },
            dismissButton = { DownloadsClearButton(selectedSong) },
            title = DetailScreensSingletons.removeDownloadDialogTitle,
            text = DetailScreensSingletons.removeDownloadDialogText,
        )
    }
}

// A page with a top bar holding the back button and the title.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DetailScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    // The padding passed to content comes from the Scaffold, and callers apply it so their content
    // clears the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Black) },
                navigationIcon = { IconButton(onClick = onBack, content = DetailScreensSingletons.backIcon) },
            )
        },
        content = content,
    )
}

// Removes the selected download, then clears the selection.
@Composable
private fun DownloadsDeleteButton(repository: DownloadRepository, selectedKey: MutableState<String?>) {
    // The !! holds because this button exists only while the dialog is shown, which requires a
    // selected key. Clearing the key afterwards closes the dialog.
    TextButton(
        onClick = {
            repository.remove(downloadsSelectedKey(selectedKey)!!)
            selectDownload(selectedKey, null)
        },
        content = DetailScreensSingletons.removeLabel
    )
}

@Composable
private fun DownloadsClearButton(selectedKey: MutableState<String?>) {
    // Clears the selection, which closes the dialog and keeps the download.
    TextButton(
        onClick = { selectDownload(selectedKey, null) },
        content = DetailScreensSingletons.cancelLabel
    )
}

/**
 * Assigns the next song load state to its holder.
 */
private fun setSongDetailState(
    host: MutableState<LoadState<Pair<SongDetail, List<Song>>>>,
    next: LoadState<Pair<SongDetail, List<Song>>>
) {
    host.value = next
}

private fun songPageIdsFirst(host: State<Set<String>>): Set<String> =
    host.value

private fun songPageIdsSecond(host: State<Set<String>>): Set<String> =
    host.value

/**
 * Called from the composable songPageItem, so reading value there registers the read and the row
 * recomposes when download state changes.
 */
private fun songPageDownloadState(host: State<DownloadUiState>): DownloadUiState {
    return host.value
}

/**
 * Assigns the next artist load state to its holder.
 */
private fun setArtistDetailState(
    host: MutableState<LoadState<Pair<Artist, List<Song>>>>,
    next: LoadState<Pair<Artist, List<Song>>>
) {
    host.value = next
}

private fun artistPageFollowed(host: State<Set<String>>): Set<String> =
    host.value

/**
 * Assigns the next genre load state to its holder.
 */
private fun setGenreState(
    host: MutableState<LoadState<List<Song>>>,
    next: LoadState<List<Song>>
) {
    host.value = next
}

/**
 * Returns the current downloads UI state from its holder.
 */
private fun downloadsUiState(host: State<DownloadUiState>): DownloadUiState {
    return host.value
}

/**
 * The current selection; while it is non-null, DownloadsScreen keeps the confirmation dialog
 * shown.
 */
private fun downloadsSelectedKey(host: MutableState<String?>): String? {
    return host.value
}

/**
 * Setting an id opens the confirmation dialog and setting null closes it; every dialog path ends
 * by passing null.
 */
private fun selectDownload(host: MutableState<String?>, key: String?) {
    host.value = key
}
