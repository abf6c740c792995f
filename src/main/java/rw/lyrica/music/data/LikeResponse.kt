/*
 * Models a serializable record holding a single Boolean liked flag.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs a liked key because the field has no default value.
 */
@Serializable
internal data class LikeResponse(
    val liked: Boolean,
)
