package rw.lyrica.music.playback

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import rw.lyrica.music.data.DownloadedSong
import rw.lyrica.music.data.model.Song

private val Context.playbackStore: DataStore<Preferences> by preferencesDataStore(name = "lyrica_playback")

/**
 * Null gives false, and the scheme check ignores case, so "FILE:" also matches.
 */
fun String?.isLocalAudioUrl(): Boolean = this?.startsWith("file:", ignoreCase = true) == true

/**
 * For example, source 95000, start 30000, end 60000 gives 65000, which is clamped to 30000.
 * Positions before the start show 0.
 */
fun previewDisplayPosition(sourcePositionMs: Long, previewStartMs: Long, previewEndMs: Long?): Long =
    (sourcePositionMs - previewStartMs).coerceIn(0L, previewEndMs?.let { it - previewStartMs } ?: Long.MAX_VALUE)

fun previewDisplayDuration(sourceDurationMs: Long, previewStartMs: Long, previewEndMs: Long?): Long =
    previewEndMs?.let { it - previewStartMs } ?: sourceDurationMs.coerceAtLeast(0L)

fun Song.preferDownloadedAudio(records: List<DownloadedSong>): Song {
    val offline = records.firstOrNull { it.song.id == id } ?: return this
    val audioFile = File(offline.localAudioPath)
    // A missing or empty audio file keeps the remote song. Missing artwork keeps the remote cover.
    if (!audioFile.isFile || audioFile.length() <= 0L) return this
    val artworkFile = offline.localArtworkPath?.let(::File)?.takeIf { it.isFile && it.length() > 0L }
    return copy(
        audioUrl = audioFile.toURI().toString(),
        coverUrl = artworkFile?.toURI()?.toString() ?: coverUrl,
    )
}
