package rw.lyrica.music.data

import kotlinx.serialization.Serializable

/**
 * Encodes as an object with a single songId key.
 */
@Serializable
internal data class SongBody(val songId: String)
