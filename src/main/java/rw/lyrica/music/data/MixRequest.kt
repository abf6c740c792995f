/*
 * Serializable bundle of seed and current song ids, exclusion and recent lists, a count and a
 * catalog mode.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable

@Serializable
internal data class MixRequest(
    val mixId: String?,
    val seedSongId: String,
    val currentSongId: String,
    val excludeSongIds: List<String>,
    val recentSongIds: List<String>,
    val count: Int,
    val catalogMode: String
)
