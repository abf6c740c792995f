package rw.lyrica.music.playback

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import rw.lyrica.music.data.model.QueueEntry

/**
 * Overwrites any earlier value with the whole queue as one JSON string.
 */
private fun PlaybackController.persistQueue(preferences: MutablePreferences, entries: List<QueueEntry>) {
    preferences[queueKey] = json.encodeToString(entries)
}
