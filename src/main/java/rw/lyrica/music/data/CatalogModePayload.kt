/*
 * Serializable catalog mode whose normalized form is recomputed on every access.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogModePayload(val mode: String) {
    val normalizedMode: String get() = mode.normalizedCatalogMode()
}
