/*
 * Serializable mix payload: identifiers, source, songs, and a cycleReset flag that defaults to
 * false when omitted.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable
import rw.lyrica.music.data.model.Song

@Serializable
internal data class MixResponse(
    val mixId: String,
    val recommendationId: String,
    val source: String,
    val cycleReset: Boolean = false,
    val songs: List<Song>
)
