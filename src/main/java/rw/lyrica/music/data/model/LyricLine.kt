package rw.lyrica.music.data.model

import kotlinx.serialization.Serializable

/**
 * A single lyric line. [time]/[endTime] are absent for plain (untimed) lyrics; [isPartTitle] flags
 * section headers.
 */
@Serializable
data class LyricLine(
    val time: Double?,
    val endTime: Double?,
    val text: String,
    val isPartTitle: Boolean = false,
)
