package rw.lyrica.music.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.data.CatalogRepository
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.data.model.LyricLine
import rw.lyrica.music.data.model.Lyrics
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.data.model.SongDetail
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient
import rw.lyrica.music.ui.LoadState
import rw.lyrica.music.ui.components.ErrorPage
import rw.lyrica.music.ui.components.LoadingPage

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
    var state by remember(slug) { mutableStateOf<LoadState<Pair<SongDetail, List<Song>>>>(LoadState.Loading) }
    var attempt by remember(slug) { mutableStateOf(0) }
    LaunchedEffect(slug, attempt) {
        state = runCatching {
            val detail = repository.song(slug)
            val artist = detail.song.artistSlug?.let { repository.artist(it) }
            // The current song is excluded. With no artist slug the list is empty.
            val more = artist?.let { repository.songsForArtist(it) }.orEmpty().filter { it.id != detail.song.id }
            val body = """{"songId":"${detail.song.id}","eventType":"view","source":"app"}""".toRequestBody("application/json".toMediaType())
            withContext(Dispatchers.IO) {
                // Whitespace and slashes are trimmed and the path is appended with no separator,
                // so both base URLs must end with '/'.
                val path = NetworkClient.EVENTS_PATH.trim().trim('/')
                // The view event goes to both backends, and any failure is swallowed, so event
                // reporting never makes the load fail.
                listOf("${config.primaryBackendUrl}$path", "${config.fallbackBaseUrl}$path").forEach { url ->
                    runCatching { network.client.newCall(Request.Builder().url(url).post(body).build()).execute().close() }
                }
            }
            detail to more
        }.recoverCatching { throwable ->
            val downloaded = downloads.state.value.downloads.firstOrNull { it.song.slug == slug } ?: throw throwable
            downloads.incrementView(downloaded.song.id)
            val lyrics = downloaded.localLyricsPath?.let { path ->
                val file = java.io.File(path)
                // The lyrics file is read as JSON first. If that fails, it is treated as plain
                // text with one untimed line per non-blank line, so "a\n\n b" gives "a" and "b".
                runCatching {
                    Json { ignoreUnknownKeys = true }.decodeFromString<Lyrics>(file.readText())
                }.getOrElse {
                    val plain = file.readText()
                    Lyrics(plain, plain.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.map { LyricLine(null, null, it) })
                }
            }
            // Local paths become file URIs. Without local artwork, the remote cover is kept.
            val localSong = downloaded.song.copy(
                audioUrl = java.io.File(downloaded.localAudioPath).toURI().toString(),
                coverUrl = downloaded.localArtworkPath?.let { java.io.File(it).toURI().toString() } ?: downloaded.song.coverUrl,
            )
            // Offline there are no related songs.
            SongDetail(localSong, lyrics) to emptyList()
        }.fold({ LoadState.Loaded(it) }, { LoadState.Failed(it.localizedMessage ?: "Song unavailable") })
    }
    when (val selected = state) {
        LoadState.Idle, LoadState.Loading -> LoadingPage()
        is LoadState.Failed -> ErrorPage(selected.message) {
            state = LoadState.Loading
            // Bumping attempt restarts the LaunchedEffect above.
            attempt++
        }
        is LoadState.Loaded -> SongPage(selected.value.first, selected.value.second, openSong, openArtist, openGenre, onBack, signedIn, onAuthRequired)
    }
}
