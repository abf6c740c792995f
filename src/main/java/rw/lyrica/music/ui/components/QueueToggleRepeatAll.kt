/*
 * Calls the controller's toggleRepeatAll() each time this callback is invoked.
 */
package rw.lyrica.music.ui.components

import rw.lyrica.music.playback.PlaybackController

internal class QueueToggleRepeatAll(private val controller: PlaybackController) : () -> Unit {
    override fun invoke() = controller.toggleRepeatAll()
}
