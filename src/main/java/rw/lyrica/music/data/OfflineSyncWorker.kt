/*
 * Runs as background work over the downloaded songs. It does nothing when there are none. With
 * internet it resends queued play and view analytics and then marks the downloads online. Without
 * internet it counts whole days since each song was last online, deletes songs past the limit, and
 * groups reminders for the rest by days left.
 */
package rw.lyrica.music.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.LyricaApplication

class OfflineSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The application object must be a LyricaApplication, or this cast throws when the worker is
     * built.
     */
    private val app = context.applicationContext as LyricaApplication
    private val downloads = app.container.downloads
    private val config = app.container.config
    private val network = app.container.network

    override suspend fun doWork(): Result {
        val records = downloads.state.value.downloads
        // With no downloads there is nothing to sync or expire, so connectivity is not even
        // checked.
        if (records.isEmpty()) return Result.success()

        val isOnline = isOnline()
        if (isOnline) {
            syncPending(records)
            // Sends are best effort, so downloads are marked online whether or not any post
            // succeeded.
            downloads.markOnline()
        } else {
            checkExpiry(records)
        }
        // Both branches report success, so WorkManager never retries this run.
        return Result.success()
    }

    private fun isOnline(): Boolean {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities both count as offline.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private suspend fun syncPending(records: List<DownloadedSong>) {
        // Send pending play/view analytics, at most 5 events of each kind per song
        records.forEach { record ->
            if (record.pendingPlays > 0) {
                val event = "{\"songId\":\"${record.song.id}\",\"eventType\":\"play\",\"source\":\"app\"}"
                val body = event.toRequestBody("application/json".toMediaType())
                /**
                 * At most five posts per song and kind: 12 pending plays give 5 requests, all
                 * reusing the same body.
                 */
                repeat(record.pendingPlays.coerceAtMost(5)) {
                    // A failed request is swallowed so the remaining sends and songs still go out.
                    runCatching {
                        network.execute(
                            Request.Builder()
                                .url("${config.lyricaApiUrl}/api/analytics/play")
                                .post(body)
                                .build()
                        )
                    }
                }
            }
            if (record.pendingViews > 0) {
                val event = "{\"songId\":\"${record.song.id}\",\"eventType\":\"view\",\"source\":\"app\"}"
                val body = event.toRequestBody("application/json".toMediaType())
                repeat(record.pendingViews.coerceAtMost(5)) {
                    runCatching {
                        network.execute(
                            Request.Builder()
                                .url("${config.lyricaApiUrl}/api/analytics/play")
                                .post(body)
                                .build()
                        )
                    }
                }
            }
        }
    }

    private fun checkExpiry(records: List<DownloadedSong>) {
        val now = System.currentTimeMillis()
        // Titles by days left: songs that reach the same reminder day share one notice.
        val expiring = mutableMapOf<Int, MutableList<String>>()
        records.forEach { record ->
            val daysOffline = (now - record.lastOnlineTimestamp) / (24 * 60 * 60 * 1000)
            // The day count is truncated by integer division, so 29.9 days counts as 29, which
            // leaves 1 day.
            when {
                daysOffline >= EXPIRY_DAYS -> {
                    val name = record.song.title
                    // The title is read before removal so the deletion notice can still name the
                    // song.
                    downloads.remove(record.song.id)
                    NotificationHelper.notifyDeleted(applicationContext, name)
                }
                (EXPIRY_DAYS - daysOffline.toInt()) in NOTIFY_DAYS -> {
                    expiring.getOrPut(EXPIRY_DAYS - daysOffline.toInt()) { mutableListOf() } += record.song.title
                }
            }
        }
        // One expiring notice is sent per distinct day count, listing every title in that group.
        expiring.forEach { (days, titles) -> NotificationHelper.notifyExpiring(applicationContext, titles, days) }
    }

    companion object {
        private const val EXPIRY_DAYS = 30
        private val NOTIFY_DAYS = listOf(7, 3, 1)
    }
}
