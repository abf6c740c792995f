/*
 * Holds a user's profile and library snapshot, decoded with kotlinx.serialization, with snake_case
 * JSON keys mapped through SerialName. Liked songs, saved songs and playlist items all point at
 * the same LibrarySong shape, whose artist is kept as raw JSON and only turned into an ArtistRef
 * when read. Fields with defaults decode to empty lists, zeros, nulls or empty strings when their
 * key is absent.
 */
package rw.lyrica.music.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

@Serializable
data class ProfileSummary(
    val profile: ProfileInfo,
    val counts: LibraryCounts,
    val likedSongs: List<LibrarySongEntry> = emptyList(),
    val savedSongs: List<LibrarySongEntry> = emptyList(),
    val playlists: List<PlaylistSummary> = emptyList(),
) {
    @Serializable
    data class ProfileInfo(
        val id: String,
        @SerialName("clerk_user_id") val clerkUserId: String? = null,
        val name: String? = null,
        val email: String,
        @SerialName("avatar_url") val avatarUrl: String? = null,
    )

    @Serializable
    data class LibraryCounts(
        val likes: Int = 0,
        val saves: Int = 0,
        val playlists: Int = 0,
    )

    /**
     * Song is nullable, so an entry still decodes when its song is missing or null.
     */
    @Serializable
    data class LibrarySongEntry(
        @SerialName("created_at") val createdAt: String,
        val song: LibrarySong? = null,
    )

    @Serializable
    data class LibrarySong(
        val id: String,
        val title: String,
        val slug: String,
        @SerialName("cover_url") val coverUrl: String? = null,
        @SerialName("artist") val artistJson: JsonElement? = null,
    ) {
        /**
         * Has no backing field, so it takes no part in serialization and parses artistJson again
         * on every read.
         */
        val artist: ArtistRef?
            get() = artistJson?.let { parseArtist(it) }

        // The artist field may arrive as a single object or as an array; an array yields its first entry.
        private fun parseArtist(element: JsonElement): ArtistRef? {
            return try {
                // ignoreUnknownKeys lets extra artist keys pass, an empty array yields null
                // through firstOrNull, and strings, numbers or JsonNull fall to the else branch.
                when (element) {
                    is JsonObject -> Json { ignoreUnknownKeys = true }.decodeFromJsonElement<ArtistRef>(element)
                    is JsonArray -> element.firstOrNull()?.let { Json { ignoreUnknownKeys = true }.decodeFromJsonElement<ArtistRef>(it) }
                    else -> null
                }
            } catch (e: Exception) {
                // A decoding failure inside the artist value makes artist null instead of throwing
                // from the getter.
                null
            }
        }
    }

    @Serializable
    data class ArtistRef(
        val name: String? = null,
        val slug: String? = null,
    )

    /**
     * A null items list, meaning the key was absent or null, stays distinct from an empty one.
     */
    @Serializable
    data class PlaylistSummary(
        val id: String,
        val name: String,
        val description: String? = null,
        @SerialName("is_public") val isPublic: Boolean = false,
        @SerialName("created_at") val createdAt: String = "",
        @SerialName("updated_at") val updatedAt: String = "",
        val items: List<PlaylistItem>? = null,
    )

    @Serializable
    data class PlaylistItem(
        val position: Int = 0,
        @SerialName("created_at") val createdAt: String = "",
        val song: LibrarySong? = null,
    )
}
