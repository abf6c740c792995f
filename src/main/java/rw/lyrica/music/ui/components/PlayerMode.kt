package rw.lyrica.music.ui.components

/**
 * The expanded player shows its mode tabs in this declaration order.
 */
internal enum class PlayerMode { LYRICS, ARTWORK, QUEUE }
