/*
 * Pairs an artist's follow status with its current follower count.
 */
package rw.lyrica.music.data

data class ArtistFollowState(
    val following: Boolean,
    val followersCount: Int
)
