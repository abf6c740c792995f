/*
 * Models a load as idle, in progress, a loaded value or a failure message.
 */
package rw.lyrica.music.ui

/**
 * Covariant T lets the Nothing-typed states stand in for any LoadState<T>.
 */
sealed interface LoadState<out T> {
    data object Idle : LoadState<Nothing>
    data object Loading : LoadState<Nothing>
    data class Loaded<T>(val value: T) : LoadState<T>
    data class Failed(val message: String) : LoadState<Nothing>
}
