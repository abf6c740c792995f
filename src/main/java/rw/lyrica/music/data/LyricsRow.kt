package rw.lyrica.music.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Lyrics record: `plain_text` holds the lyrics as a flat string,
 * `content` holds them as a JSON object.
 */
@Serializable
internal data class LyricsRow(
    @SerialName("plain_text") val plainText: String? = null,
    val content: JsonObject? = null,
)
