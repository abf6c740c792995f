/*
 * Serializable reply whose single flag reports the saved state.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SaveResponse(val saved: Boolean)
