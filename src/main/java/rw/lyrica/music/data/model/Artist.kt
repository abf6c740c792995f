/*
 * Holds an artist record decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * to properties and defaults so that absent optional keys still decode.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The social_links value is kept as an untyped JsonElement in socialLinksRaw, and socialLinks is
 * empty unless its own key is present.
 */
@Serializable
data class Artist(
    val id: String,
    val name: String,
    val slug: String,
    val bio: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val genres: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    @SerialName("social_links") val socialLinksRaw: kotlinx.serialization.json.JsonElement? = null,
    val socialLinks: List<SocialLink> = emptyList(),
)
