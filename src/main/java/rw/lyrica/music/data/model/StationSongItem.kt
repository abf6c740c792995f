/*
 * Decodes one station song from JSON, with every optional key defaulting to null, and maps it onto
 * the app's Song model.
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One song of a station, with snake_case keys like Song's; [toSong] gives the playable Song.
 */
@Serializable
data class StationSongItem(
    val id: String,
    val slug: String,
    val title: String,
    val artist: ArtistSummary? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("audio_url") val audioUrl: String? = null,
    @SerialName("duration") val durationSeconds: Double? = null,
    @SerialName("preview_start_seconds") val previewStartSeconds: Double? = null,
    @SerialName("preview_duration_seconds") val previewDurationSeconds: Double? = null,
) {
    /**
     * Copies the fields one to one. artistId comes from the nested artist, so a song with no
     * artist object gets a null artistId, and any Song field not named here keeps its default.
     */
    fun toSong() = Song(
        id = id, slug = slug, title = title,
        artistId = artist?.id, artist = artist,
        durationSeconds = durationSeconds,
        previewStartSeconds = previewStartSeconds, previewDurationSeconds = previewDurationSeconds,
        audioUrl = audioUrl, coverUrl = coverUrl,
    )
}
