/*
 * Calls the controller's togglePlayPause() each time this callback is invoked.
 */
package rw.lyrica.music.ui.components

import rw.lyrica.music.playback.PlaybackController

internal class MiniPlayerPlayPause(private val controller: PlaybackController) : () -> Unit {
    override fun invoke() = controller.togglePlayPause()
}
