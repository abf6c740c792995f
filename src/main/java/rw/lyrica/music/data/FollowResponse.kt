/*
 * Serializable follow result that converts to ArtistFollowState.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable

@Serializable
internal data class FollowResponse(
    val following: Boolean,
    val followersCount: Int = 0,
) {
    /**
     * Passes both fields by position, so their order must match ArtistFollowState's constructor.
     */
    fun state() = ArtistFollowState(following, followersCount)
}
