/*
 * Stores the whole queue as one JSON string under queueKey inside a DataStore edit.
 */
package rw.lyrica.music.playback

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import rw.lyrica.music.data.model.QueueEntry

internal fun PlaybackController.writeQueue(entries: List<QueueEntry>, preferences: MutablePreferences) {
    preferences[queueKey] = json.encodeToString(entries)
}
