package rw.lyrica.music.ui.components

/**
 * entries and ordinal follow this declaration order.
 */
internal enum class PlayerMode { LYRICS, ARTWORK, QUEUE }
