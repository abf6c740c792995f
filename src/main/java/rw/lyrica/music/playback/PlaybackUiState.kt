package rw.lyrica.music.playback

import androidx.media3.common.Player
import rw.lyrica.music.data.model.QueueEntry
import rw.lyrica.music.data.model.Song

/**
 * What the players show. Positions are preview-relative; currentIndex is -1 when nothing is
 * current.
 */
data class PlaybackUiState(
    val current: QueueEntry? = null,
    val queue: List<QueueEntry> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val showExpanded: Boolean = false,
    val showAuthentication: Boolean = false,
    val errorMessage: String? = null,
    val notice: String? = null,
    val isMix: Boolean = false,
    val isMixLoading: Boolean = false,
    val mixId: String? = null,
    val history: List<Song> = emptyList(),
    val shuffleModeEnabled: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
)
