package rw.lyrica.music.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Lyrics(
    val plainText: String,
    val lines: List<LyricLine>,
) {
    /** A line is "timed" only when it carries a finite non-negative start and a finite end AFTER that
     * start. */
    fun isTimed(): Boolean = lines.any { line ->
        val t = line.time
        val e = line.endTime
        t != null && t.isFinite() && t >= 0 && e != null && e.isFinite() && e > t
    }

    /**
     * The lyric line active at [positionSeconds], mapped only onto a line with a finite start time:
     * the last such line starting at or before the position, as long as the position lies before the
     * next timed line's start. For the last timed line the position must lie before its end, taken
     * from its own [LyricLine.endTime] when that is after its start, otherwise from [fallbackDuration]
     * when that is after its start; with neither, the last line stays active. Returns null for a
     * non-finite position or when no line applies.
     */
    fun activeLineIndex(positionSeconds: Double, fallbackDuration: Double? = null): Int? {
        if (!positionSeconds.isFinite()) return null
        val timed = lines.indices.filter { lines[it].time?.isFinite() == true }
        val idx = timed.lastOrNull { lines[it].time!! <= positionSeconds } ?: return null
        // A line's own endTime is ignored while another timed line follows, so it stays active
        // through any gap until the next start.
        val nextStart = timed.getOrNull(timed.indexOf(idx) + 1)?.let { lines[it].time!! }
        // This fails only when start times are out of order, and then it gives null instead of a
        // wrong line.
        if (nextStart != null) return idx.takeIf { positionSeconds < nextStart }
        // Last timed line: bounded by its own end if valid, else by the fallback duration if valid.
        val start = lines[idx].time!!
        // For example, with start 10, endTime 8 and fallback 180, the end becomes 180, so position
        // 200 yields null.
        val end = lines[idx].endTime?.takeIf { it > start } ?: fallbackDuration?.takeIf { it > start }
        return idx.takeIf { end == null || positionSeconds < end }
    }
}
