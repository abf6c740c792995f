package rw.lyrica.music.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import rw.lyrica.music.data.model.ArtistSummary
import rw.lyrica.music.data.model.Song

/** Lightweight song shape with snake_case keys (cover_url, audio_url, artist), mapped to [Song] by [toSong]. */
@Serializable
internal data class WorkerSong(
    val id: String,
    val slug: String,
    val title: String,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("audio_url") val audioUrl: String? = null,
    @SerialName("primary_genre") val primaryGenre: String? = null,
    @SerialName("secondary_genre") val secondaryGenre: String? = null,
    @SerialName("play_count") val playCount: Int = 0,
    @SerialName("view_count") val viewCount: Int = 0,
    val artist: ArtistSummary? = null,
) {
    /**
     * audio_url becomes audioUrl, and artistId is read from the nested artist, so both artistId and
     * artist are null when that key is absent. Missing counts map as 0; missing genres and
     * URLs map as null.
     */
    fun toSong() = Song(
        id = id, slug = slug, title = title,
        artistId = artist?.id, artist = artist,
        primaryGenre = primaryGenre, secondaryGenre = secondaryGenre,
        audioUrl = audioUrl, coverUrl = coverUrl,
        playCount = playCount, viewCount = viewCount,
    )
}
