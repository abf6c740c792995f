package rw.lyrica.music.ui.components

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import rw.lyrica.music.data.DownloadRepository
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.ui.PersonalizationController

/** Opens a song or an artist page by slug from anywhere below LyricaApp. */
data class CatalogNavigation(
    val onOpenSong: (String) -> Unit,
    val onOpenArtist: (String) -> Unit,
)

// Provided once by LyricaApp; reading one outside it is a programming error.
val LocalPlaybackController = staticCompositionLocalOf<PlaybackController> { error("No PlaybackController provided") }
val LocalPersonalizationController = staticCompositionLocalOf<PersonalizationController> { error("No PersonalizationController provided") }
val LocalDownloadRepository = staticCompositionLocalOf<DownloadRepository> { error("No DownloadRepository provided") }
val LocalCatalogNavigation = staticCompositionLocalOf { CatalogNavigation(onOpenSong = {}, onOpenArtist = {}) }

// These change while the app runs, so readers recompose on each change.
val LocalIsSignedIn = compositionLocalOf { false }
val LocalOnAuthRequired = compositionLocalOf<() -> Unit> { {} }
val LocalIsOnline = compositionLocalOf { true }
