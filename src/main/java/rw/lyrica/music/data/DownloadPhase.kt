/*
 * Names each stage a song download can report, including retry and cancellation.
 */
package rw.lyrica.music.data

enum class DownloadPhase { QUEUED, PREPARING, DOWNLOADING, FINALIZING, COMPLETED, FAILED, RETRYING, CANCELLED }
