/*
 * Pairs a Song with nullable Lyrics, so a song may have no lyrics.
 */
package rw.lyrica.music.data.model

data class SongDetail(
    val song: Song,
    val lyrics: Lyrics?,
)
