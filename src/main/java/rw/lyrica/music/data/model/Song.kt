/*
 * Holds one song as decoded from JSON by kotlinx.serialization, with SerialName mapping snake_case
 * keys onto the Kotlin properties. Fields with defaults may be missing from the JSON. The computed
 * properties turn these fields into display values.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Song(
    val id: String,
    val slug: String,
    val title: String,
    @SerialName("artist_id") val artistId: String? = null,
    val artist: ArtistSummary? = null,
    val album: String? = null,
    @SerialName("primary_genre") val primaryGenre: String? = null,
    @SerialName("secondary_genre") val secondaryGenre: String? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("duration") val durationSeconds: Double? = null,
    @SerialName("preview_start_seconds") val previewStartSeconds: Double? = null,
    @SerialName("preview_duration_seconds") val previewDurationSeconds: Double? = null,
    @SerialName("audio_url") val audioUrl: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("play_count") val playCount: Int = 0,
    @SerialName("view_count") val viewCount: Int = 0,
    @SerialName("lyrics_video_url") val lyricsVideoUrl: String? = null,
    val lyrics: JsonElement? = null,
    val hasLyrics: Boolean = false
) {
    /**
     * A missing artist object shows the fixed fallback text rather than null.
     */
    val artistName: String get() = artist?.name ?: "Unknown Artist"
    val artistSlug: String? get() = artist?.slug
    /**
     * Keeps primary before secondary, then drops blanks and the literal "Other", e.g. primary
     * "Pop" and secondary "Other" give ["Pop"].
     */
    val genres: List<String> get() = listOfNotNull(primaryGenre, secondaryGenre).filter { it.isNotBlank() && it != "Other" }
    /**
     * A null duration shows "0:00", and toLong truncates fractions, so 185.9 gives 185 and then
     * "3:05".
     */
    val durationText: String get() = formatTime((durationSeconds ?: 0.0).toLong())

    companion object {
        fun formatTime(seconds: Long): String {
            // Negative input is clamped so it formats as "0:00".
            val safe = seconds.coerceAtLeast(0)
            val mins = safe / 60
            val secs = safe % 60
            // Only the seconds are zero-padded and the minutes are not capped at 59, so 3725 gives
            // "62:05".
            return "%d:%02d".format(mins, secs)
        }
    }
}
