package rw.lyrica.music.ui.components

/**
 * entries and ordinal follow this declaration order.
 */
private enum class PlayerMode { LYRICS, ARTWORK, QUEUE }
