package rw.lyrica.music.data

/**
 * One raw line of lyric content.
 * `isPartTitle = true` means the line is a section header rather than
 * a sung line.
 */
data class LyricLineRaw(
    val text: String,
    val isPartTitle: Boolean,
)
