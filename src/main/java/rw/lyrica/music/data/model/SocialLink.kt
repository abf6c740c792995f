/*
 * Serializable pair of a label and a URL string.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SocialLink(
    val label: String,
    val url: String,
)
