/*
 * Downloads one song's audio into app-private storage for offline playback while running as a
 * foreground service with a progress notification. doWork reads the input keys, then download
 * streams the audio into a ".part" file, resuming with an HTTP Range header when bytes are already
 * on disk, and publishes progress after each buffer. validate checks the finished file's size,
 * header bytes and track count before the rename, so the final file only appears once it has
 * passed. A cancelled run or a final failure deletes the partial file, while an earlier failure
 * keeps it for the next attempt to resume.
 */
package rw.lyrica.music.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.media.MediaExtractor
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request

class AudioDownloadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    private val http = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .build()

    /**
     * songId, song and audioUrl are required, and a missing one fails the work with no output
     * data; title falls back to "Song".
     */
    override suspend fun doWork(): Result {
        val songId = inputData.getString("songId")
            ?: return Result.failure()
        val title = inputData.getString("title") ?: "Song"
        val song = inputData.getString("song")
            ?: return Result.failure()
        val audioUrl = inputData.getString("audioUrl")
            ?: return Result.failure()

        // Starts in the foreground before any network work; percent 0 makes the notification's bar
        // indeterminate.
        setForeground(foreground(title, 0))
        
        val dir = File(applicationContext.filesDir, "offline/$songId")
        dir.mkdirs()
        
        // The extension comes from "audioExt", so by default the files are "audio.m4a" and
        // "audio.m4a.part".
        val audio = File(
            dir,
            "audio.${inputData.getString("audioExt") ?: "m4a"}",
        )
        // The partial name is the same on every attempt, which is what lets a retry find the bytes
        // left on disk and resume them.
        val part = File(dir, "${audio.name}.part")
        
        return try {
            download(audioUrl, part, songId, title)
            
            // The download is complete here, so both "bytes" and "total" are the partial file's
            // length.
            val finalizingProgress = workDataOf(
                "songId" to songId,
                "title" to title,
                "phase" to "FINALIZING",
                "bytes" to part.length(),
                "total" to part.length(),
            )
            setProgress(finalizingProgress)
            
            validate(part)
            
            // An earlier copy is removed first so the rename below targets a free name.
            if (audio.exists()) audio.delete()
            
            // renameTo reports failure by returning false, so it is turned into an exception that
            // goes through the same catch handling.
            if (!part.renameTo(audio)) {
                throw IllegalStateException("Could not save the downloaded audio.")
            }
            
            // Artwork is optional; a failed download just leaves it out.
            val artworkFile = inputData.getString("artworkUrl")?.let {
                // runCatching turns any artwork failure into null, which becomes a null
                // "artworkPath" in the output.
                runCatching {
                    File(dir, "artwork").also { f ->
                        simpleDownload(it, f)
                    }
                }.getOrNull()
            }
            
            // "song" and "lyricsPath" are passed through unchanged for whoever consumes the
            // result.
            Result.success(workDataOf(
                "songId" to songId,
                "title" to title,
                "song" to song,
                "audioPath" to audio.absolutePath,
                "artworkPath" to artworkFile?.absolutePath,
                "lyricsPath" to inputData.getString("lyricsPath"),
            ))
        } catch (error: Throwable) {
            // isStopped covers cancellation, including the CancellationException raised by
            // ensureActive inside download.
            if (isStopped) {
                part.delete()
                Result.failure(workDataOf(
                    "songId" to songId,
                    "title" to title,
                    "error" to "Download cancelled.",
                ))
            } else if (runAttemptCount < 2) {
                // The partial file is kept so the next attempt can resume it.
                Result.retry()
            } else {
                // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third attempt
                // ends here.
                part.delete()
                Result.failure(workDataOf(
                    "songId" to songId,
                    "title" to title,
                    "error" to (error.message ?: "Download failed."),
                ))
            }
        }
    }

    private suspend fun download(
        url: String,
        target: File,
        songId: String,
        title: String,
    ) {
        // length() is 0 when the file does not exist, so a first attempt sends no Range header.
        val resumeBytes = target.length()
        val request = Request.Builder()
            .url(url)
        
        // Ask the server to continue after the bytes already on disk.
        if (resumeBytes > 0) {
            request.header("Range", "bytes=$resumeBytes-")
        }
        
        http.newCall(request.build()).execute().use { response ->
            if (response.code == 429 || response.code == 502 || response.code == 503) {
                // These throttling and gateway codes go through the same retry path as any other
                // exception.
                throw IllegalStateException("Download service is busy. Retrying.")
            }
            
            if (!response.isSuccessful && response.code != 206) {
                throw IllegalStateException("Download failed (HTTP ${response.code}).")
            }
            
            val contentType = response.header("Content-Type").orEmpty()
            // A missing Content-Type becomes an empty string and is rejected too.
            if (!contentType.startsWith("audio/")) {
                throw IllegalStateException("The server did not return audio.")
            }
            
            // A 200 reply to a range request carries the whole body, so the old partial bytes are
            // deleted and writing starts over.
            val appending = response.code == 206 && resumeBytes > 0
            if (!appending && target.exists()) target.delete()
            
            val startBytes = if (appending) resumeBytes else 0L
            // contentLength is -1 when unknown and is clamped to 0 here.
            val remaining = response.body.contentLength().coerceAtLeast(0L)
            val contentRange = response.header("Content-Range")
            // With 1000 bytes on disk and "Content-Range: bytes 1000-4999/5000", total is 5000;
            // without that header and 4000 remaining, it is 1000 + 4000; otherwise it is null and
            // is reported as -1.
            val total = contentRange
                ?.substringAfter('/')
                ?.toLongOrNull()
                ?: if (remaining > 0) startBytes + remaining else null
            
            var copied = startBytes
            
            response.body.byteStream().use { input ->
                FileOutputStream(target, appending).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // The cancellation check runs once per buffer, so stopping the work ends
                        // the copy loop.
                        coroutineContext.ensureActive()
                        
                        val read = input.read(buffer)
                        if (read < 0) break
                        
                        output.write(buffer, 0, read)
                        copied += read
                        
                        setProgress(workDataOf(
                            "songId" to songId,
                            "title" to title,
                            "phase" to "DOWNLOADING",
                            "bytes" to copied,
                            "total" to (total ?: -1L),
                        ))
                        
                        // For example, 2500 of 5000 bytes gives 50; an unknown total keeps the bar
                        // indeterminate.
                        val percent = if (total != null) {
                            ((copied * 100) / total).toInt()
                        } else 0
                        
                        setForeground(foreground(title, percent))
                    }
                }
            }
        }
    }

    private fun validate(file: File) {
        // Files under 32768 bytes are rejected before any header is read.
        if (file.length() < 32 * 1024) {
            throw IllegalStateException("Downloaded audio is incomplete.")
        }
        
        // read(ByteArray), as readNBytes is missing below API 33; the file holds at least 32 KiB.
        val header = ByteArray(8).also { bytes -> file.inputStream().use { it.read(bytes) } }
        
        // Accept MP4 ("ftyp" box), ID3-tagged or raw MPEG frame-sync headers.
        val recognized = header.size == 8 && (
            String(header, 4, 4) == "ftyp" ||
                String(header, 0, 3) == "ID3" ||
                (header[0].toInt() and 0xFF == 0xFF &&
                    header[1].toInt() and 0xE0 == 0xE0)
        )
        if (!recognized) {
            throw IllegalStateException("Downloaded file is not valid audio.")
        }
        
        // MediaExtractor holds native resources, so it is released in finally even when
        // setDataSource throws.
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            if (extractor.trackCount <= 0) {
                throw IllegalStateException("Downloaded audio cannot be played.")
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Copies the whole body to the target with no Range, content-type or progress handling,
     * overwriting any existing file.
     */
    private fun simpleDownload(url: String, target: File) {
        http.newCall(Request.Builder().url(url).build())
            .execute()
            .use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Check failed.")
                }
                response.body.byteStream().use { input ->
                    target.outputStream().use(input::copyTo)
                }
            }
    }

    private fun foreground(title: String, percent: Int): ForegroundInfo {
        val manager = applicationContext
            .getSystemService(NotificationManager::class.java)
        
        // Notification channels exist only from API 26; creating one that already exists again
        // does not replace its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Music downloads",
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
        
        val notification = NotificationCompat.Builder(
            applicationContext,
            CHANNEL,
        )
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText("Downloading for offline playback")
            .setProgress(100, percent, percent <= 0)
            .setOngoing(true)
            .build()
        
        // The work's UUID hash keeps the notification id stable, so each progress update replaces
        // the previous notification.
        return ForegroundInfo(
            id.hashCode(),
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    private companion object {
        /**
         * This channel id is shared by channel creation and every notification built in
         * foreground.
         */
        const val CHANNEL = "music_downloads"
    }
}
