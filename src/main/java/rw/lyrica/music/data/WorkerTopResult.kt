/*
 * Serializable value pairing an entity type string with an id string.
 */
package rw.lyrica.music.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTopResult(
    val entityType: String,
    val id: String
)
