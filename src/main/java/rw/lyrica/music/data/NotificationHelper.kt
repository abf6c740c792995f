/*
 * Posts notifications about offline downloads on a single high-importance channel. createChannels
 * registers that channel, and both notify methods post to its ID, so the channel should be created
 * first. notifyExpiring picks its title and body from the days remaining and lists the affected
 * songs, while notifyDeleted reports one removed song. Both return without posting when
 * POST_NOTIFICATIONS is not granted. Tapping either notification opens MainActivity in a fresh
 * task.
 */
package rw.lyrica.music.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import rw.lyrica.music.MainActivity

object NotificationHelper {

    /**
     * Channel ID shared by the registration and both builders, so all three must agree.
     */
    private const val CHANNEL_OFFLINE = "offline_expiry"

    fun createChannels(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_OFFLINE,
            "Offline Expiry",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Reminders before downloaded songs expire"
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    fun notifyExpiring(context: Context, songTitles: List<String>, daysRemaining: Int) {
        // Without the runtime grant, the method returns without posting or queuing anything.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Zero or negative days count as expired; for example, 3 gives "3 Days Until Downloads
        // Expire".
        val title = when {
            daysRemaining <= 0 -> "Downloads Expired"
            daysRemaining == 1 -> "Last Day for Downloads"
            else -> "$daysRemaining Days Until Downloads Expire"
        }
        val body = when {
            daysRemaining <= 0 -> "Your downloads have expired and will be removed."
            daysRemaining == 1 -> "Go online today to keep your downloads."
            else -> "Go online within $daysRemaining days to keep your downloads."
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_OFFLINE)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$body\n${songTitles.joinToString("\n") { "• $it" }}"))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The ID is the day count floored at 1, so each distinct day count replaces its own
        // notification, and an expired notice (0 or less) reuses ID 1, replacing the last-day one.
        NotificationManagerCompat.from(context).notify(daysRemaining.coerceAtLeast(1), notification)
    }

    fun notifyDeleted(context: Context, songTitle: String) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_OFFLINE)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Download Removed")
            .setContentText("\"$songTitle\" was removed after 30 days offline.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Keyed by the title's hash, so posting again for the same title replaces the earlier
        // notice.
        NotificationManagerCompat.from(context).notify(songTitle.hashCode(), notification)
    }
}
