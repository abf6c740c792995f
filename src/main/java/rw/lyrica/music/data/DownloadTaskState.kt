/*
 * Snapshot of one song's download attempt, with a progress fraction derived from its byte counts.
 */
package rw.lyrica.music.data

data class DownloadTaskState(
    val songId: String,
    val title: String,
    val phase: DownloadPhase,
    val bytesReceived: Long = 0L,
    val totalBytes: Long? = null,
    val retryCount: Int = 0,
    val error: String? = null,
) {
    val progress: Float?
        get() {
            val total = totalBytes ?: return null
            // Zero or negative totals give null instead of dividing by zero.
            if (total <= 0L) return null
            return (bytesReceived.toDouble() / total.toDouble()).coerceIn(0.0, 1.0).toFloat()
        }
}
