package rw.lyrica.music.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.data.DownloadUiState
import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.data.model.SongDetail
import rw.lyrica.music.ui.LoadState

// Removes the selected download, then clears the selection.
@Composable
private fun DownloadsDeleteButton(repository: DownloadRepository, selectedKey: MutableState<String?>) {
    // The key is read before the selection is cleared; clearing first would leave it null and the
    // !! would throw. This button assumes a download is already selected.
    TextButton(
        onClick = {
            repository.remove(downloadsSelectedKey(selectedKey)!!)
            selectDownload(selectedKey, null)
        },
        content = @Composable {
            Text("Supprimer")
        }
    )
}

@Composable
private fun DownloadsClearButton(selectedKey: MutableState<String?>) {
    // Only clears the selection; nothing is removed from the repository.
    TextButton(
        onClick = { selectDownload(selectedKey, null) },
        content = @Composable {
            Text("Retour")
        }
    )
}

private fun setSongDetailState(
    host: MutableState<LoadState<Pair<SongDetail, List<Song>>>>,
    next: LoadState<Pair<SongDetail, List<Song>>>
) {
    // Assigning the value makes Compose recompose everything that reads this state.
    host.value = next
}

private fun songPageIdsFirst(host: State<Set<String>>): Set<String> =
    host.value

private fun songPageIdsSecond(host: State<Set<String>>): Set<String> =
    host.value

private fun songPageDownloadState(host: State<DownloadUiState>): DownloadUiState {
    return host.value
}

private fun setArtistDetailState(
    host: MutableState<LoadState<Pair<Artist, List<Song>>>>,
    next: LoadState<Pair<Artist, List<Song>>>
) {
    host.value = next
}

private fun artistPageFollowed(host: State<Set<String>>): Set<String> =
    host.value

private fun setGenreState(
    host: MutableState<LoadState<List<Song>>>,
    next: LoadState<List<Song>>
) {
    host.value = next
}

private fun downloadsUiState(host: State<DownloadUiState>): DownloadUiState {
    return host.value
}

private fun downloadsSelectedKey(host: MutableState<String?>): String? {
    return host.value
}

/**
 * Null means nothing is selected, which both buttons set after acting.
 */
private fun selectDownload(host: MutableState<String?>, key: String?) {
    host.value = key
}
