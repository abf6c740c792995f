/*
 * Keeps the list of offline song downloads as one JSON string in a DataStore preference, and
 * tracks downloads still in progress by watching WorkManager jobs. download() saves lyrics
 * locally, then queues one unique AudioDownloadWorker job per song. reconcileWork turns each
 * WorkInfo update into a task phase, and on success it stores a DownloadedSong record through
 * persist. Every store write goes through persist, and the state's downloads list changes only
 * after the store flow emits again. storedWork and dismissedSongs stop finished work from being
 * stored twice or coming back after a removal.
 */
package rw.lyrica.music.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient

class WorkManagerDownloadRepository(
    private val context: Context,
    private val json: Json,
    private val catalogRepository: CatalogRepository,
    private val config: AppConfig,
    private val auth: AuthSession,
    private val network: NetworkClient,
) : DownloadRepository {
    private val key = stringPreferencesKey("records")
    /**
     * SupervisorJob means one failing launch does not cancel the store collector, the work
     * collector or later writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(DownloadUiState())
    override val state: StateFlow<DownloadUiState> = _state.asStateFlow()
    private val workManager = WorkManager.getInstance(context)
    // Finished work already turned into a stored download. WorkManager keeps reporting it, and
    // storing it again would bring back a removed download or overwrite newer records.
    private val storedWork = mutableSetOf<java.util.UUID>()
    // Songs removed or dismissed by the user. Their finished work must not come back as a task.
    private val dismissedSongs = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    init {
        scope.launch {
            // This is the only place the downloads list in the state is set, so persist's edits
            // show up here. A missing or unreadable value gives an empty list.
            context.downloadStore.data.map { prefs -> decode(prefs[key]) }.collect { downloads -> _state.update { it.copy(downloads = downloads) } }
        }
        scope.launch {
            // Each emission carries every tagged job, so reconcileWork rebuilds all of their tasks
            // from the whole list.
            workManager.getWorkInfosByTagFlow(DOWNLOAD_TAG).collect(::reconcileWork)
        }
    }

    override fun download(song: Song) {
        // Downloading again clears an earlier dismissal, so the new job's finished state is
        // handled again.
        dismissedSongs -= song.id
        // The PREPARING task shows at once, while the lyrics are fetched and before any work
        // exists.
        _state.update { it.copy(tasks = it.tasks + (song.id to DownloadTaskState(song.id, song.title, DownloadPhase.PREPARING))) }
        scope.launch {
            // A lyrics failure does not stop the download; lyricsPath is then null, and the worker
            // gets a null string for that key.
            val lyricsPath = runCatching {
                catalogRepository.song(song.slug).lyrics?.let { lyrics ->
                    val root = File(context.filesDir, "offline/${song.id}").apply { mkdirs() }
                    val file = root.resolve("lyrics.json")
                    try {
                        file.writeText(Json.encodeToString(lyrics))
                    } catch (e: Exception) {
                        // If JSON encoding throws, plain text is written to the same lyrics.json,
                        // so readers may find either form.
                        file.writeText(lyrics.plainText)
                    }
                    file.absolutePath
                }
            }.getOrNull()
            // A null or blank URL leaves a FAILED task and queues no work.
            val audioUrl = song.audioUrl?.takeIf { it.isNotBlank() } ?: run {
                fail(song.id, song.title, "Verified R2 audio is unavailable for this song.")
                return@launch
            }
            val ext = directExtension(audioUrl).ifBlank { "m4a" }
            val input = Data.Builder()
                .putString("song", json.encodeToString(song))
                .putString("songId", song.id)
                .putString("title", song.title)
                .putString("audioUrl", audioUrl)
                .putString("artworkUrl", song.coverUrl)
                .putString("audioExt", ext)
                .putString("lyricsPath", lyricsPath)
                .build()
            val request = OneTimeWorkRequestBuilder<AudioDownloadWorker>()
                .setInputData(input)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag(DOWNLOAD_TAG)
                .addTag(SONG_TAG + song.id)
                .build()
            // REPLACE cancels any earlier job for the same song, so each song has at most one live
            // download.
            workManager.enqueueUniqueWork("lyrica-download-${song.id}", ExistingWorkPolicy.REPLACE, request)
        }
    }

    private fun reconcileWork(infos: List<WorkInfo>) {
        // Starts from the current tasks, so PREPARING or FAILED tasks made without a job are kept.
        val tasks = _state.value.tasks.toMutableMap()
        infos.forEach { info ->
            // The song id comes from progress, then output, then the per-song tag
            val songId = info.progress.getString("songId")
                ?: info.outputData.getString("songId")
                ?: info.tags.firstNotNullOfOrNull { tag -> tag.removePrefix(SONG_TAG).takeIf { tag.startsWith(SONG_TAG) } }
                ?: return@forEach
            // Dismissed songs skip only finished jobs, so a cancelled job from remove() does not
            // come back as a task.
            if (info.state.isFinished && songId in dismissedSongs) return@forEach
            val title = info.progress.getString("title")
                ?: info.outputData.getString("title")
                ?: tasks[songId]?.title
                ?: "Song"
            val phase = when (info.state) {
                WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> if (info.runAttemptCount > 0) DownloadPhase.RETRYING else DownloadPhase.QUEUED
                // An unknown or missing phase name from the worker falls back to DOWNLOADING.
                WorkInfo.State.RUNNING -> runCatching { DownloadPhase.valueOf(info.progress.getString("phase") ?: "DOWNLOADING") }.getOrDefault(DownloadPhase.DOWNLOADING)
                WorkInfo.State.SUCCEEDED -> DownloadPhase.COMPLETED
                WorkInfo.State.FAILED -> DownloadPhase.FAILED
                WorkInfo.State.CANCELLED -> DownloadPhase.CANCELLED
            }
            if (phase == DownloadPhase.COMPLETED) {
                val path = info.outputData.getString("audioPath")
                val songJson = info.outputData.getString("song")
                // storedWork.add runs last and returns false for a job id already stored, so each
                // finished job is stored at most once in this process.
                if (path != null && songJson != null && storedWork.add(info.id)) {
                    runCatching { json.decodeFromString<Song>(songJson) }.getOrNull()?.let { song ->
                        persist { downloads ->
                            downloads.filterNot { it.song.id == songId } +
                                DownloadedSong(
                                    song = song,
                                    localAudioPath = path,
                                    localArtworkPath = info.outputData.getString("artworkPath"),
                                    localLyricsPath = info.outputData.getString("lyricsPath"),
                                )
                        }
                    }
                }
                // The task is dropped even if the output could not be stored.
                tasks.remove(songId)
            } else {
                tasks[songId] = DownloadTaskState(
                    songId = songId,
                    title = title,
                    phase = phase,
                    bytesReceived = info.progress.getLong("bytes", 0),
                    totalBytes = info.progress.getLong("total", -1).takeIf { it > 0 },
                    retryCount = info.runAttemptCount,
                    error = info.outputData.getString("error"),
                )
            }
        }
        _state.update { it.copy(tasks = tasks) }
    }

    private fun fail(id: String, title: String, message: String) {
        _state.update {
            it.copy(tasks = it.tasks + (id to DownloadTaskState(id, title, DownloadPhase.FAILED, error = message)))
        }
    }

    /**
     * Returns an empty string unless the extension after the last dot is one of the six listed,
     * which download() then replaces with "m4a".
     */
    private fun directExtension(url: String): String = url.substringBefore('?')
        .substringAfterLast('.', "")
        .lowercase()
        .takeIf { it in setOf("mp3", "m4a", "aac", "mp4", "opus", "webm") }
        .orEmpty()

    override fun remove(songId: String) {
        // The song is marked dismissed before the job is cancelled, so the CANCELLED update that
        // follows is skipped.
        dismissedSongs += songId
        workManager.cancelUniqueWork("lyrica-download-$songId")
        val current = _state.value.downloads
        // Deletes the whole folder that holds the audio file. It reads the state's list, which may
        // not yet show a persist still pending.
        current.firstOrNull { it.song.id == songId }?.let { File(it.localAudioPath).parentFile?.deleteRecursively() }
        persist { downloads -> downloads.filterNot { it.song.id == songId } }
        _state.update { it.copy(tasks = it.tasks - songId) }
    }

    override fun incrementPlay(songId: String) = updateSong(songId) { it.copy(pendingPlays = it.pendingPlays + 1) }
    override fun incrementView(songId: String) = updateSong(songId) { it.copy(pendingViews = it.pendingViews + 1) }

    override fun markOnline() {
        // Clears the pending play and view counts on every record and stamps each one with the
        // current time.
        persist { downloads -> downloads.map { it.copy(pendingPlays = 0, pendingViews = 0, lastOnlineTimestamp = System.currentTimeMillis()) } }
    }

    override fun updateSong(songId: String, transform: (DownloadedSong) -> DownloadedSong) {
        // An unknown songId leaves the list unchanged but still rewrites it.
        persist { downloads -> downloads.map { if (it.song.id == songId) transform(it) else it } }
    }

    /**
     * Writes asynchronously. Each change applies to the stored list as it stands when it is written, so
     * changes made one after another all stand. The state only changes once the store flow emits the new list.
     */
    private fun persist(change: (List<DownloadedSong>) -> List<DownloadedSong>) {
        // The change runs inside edit, on the list stored at that moment, not on the possibly
        // stale state.
        scope.launch { context.downloadStore.edit { it[key] = json.encodeToString(change(decode(it[key]))) } }
    }

    private fun decode(stored: String?): List<DownloadedSong> =
        stored?.let { runCatching { json.decodeFromString<List<DownloadedSong>>(it) }.getOrNull() }.orEmpty()

    @Serializable
    private data class DownloadTicket(val downloadUrl: String)

    private companion object {
        // Every download job carries this tag, which is what the init collector watches.
        const val DOWNLOAD_TAG = "lyrica-audio-download"
        // The song id is appended to this prefix, and reconcileWork strips the prefix to read the
        // id back.
        const val SONG_TAG = "lyrica-song-"
    }
}
