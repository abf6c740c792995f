/*
 * Pairs a song's liked and saved flags in one value.
 */
package rw.lyrica.music.data

data class SongPreferenceState(
    val liked: Boolean,
    val saved: Boolean,
)
