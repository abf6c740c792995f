package rw.lyrica.music.playback

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rw.lyrica.music.LyricaApplication
import rw.lyrica.music.testing.Backend
import rw.lyrica.music.testing.ComposeProbe

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Test fun explore() {
        val app = ApplicationProvider.getApplicationContext<LyricaApplication>()
        val c = app.container.playback
        repeat(40) { ComposeProbe.idle(50); Thread.sleep(10) }
        println("STATE0 ${c.state.value}")
        val song = runBlocking { app.container.catalogRepository.song("urukundo").song }
        println("SONG $song")
        c.play(song)
        repeat(200) { i -> ComposeProbe.idle(50); Thread.sleep(10); if (i % 5 == 0) println("T$i ${c.state.value.let { "${it.currentIndex} play=${it.isPlaying} buf=${it.isBuffering} pos=${it.positionMs} dur=${it.durationMs} auth=${it.showAuthentication} err=${it.errorMessage} raw=${c.controller?.currentPosition} st=${c.controller?.playbackState} seekable=${c.controller?.isCurrentMediaItemSeekable}" }}") }
        println("REQ ${Backend.server.requests}")
    }
}
