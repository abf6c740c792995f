/*
 * Serializable queue item wrapping a Song; recommendationId defaults to null and source to
 * "catalog".
 */
package rw.lyrica.music.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QueueEntry(
    val id: String,
    val song: Song,
    val recommendationId: String? = null,
    val source: String = "catalog",
)
