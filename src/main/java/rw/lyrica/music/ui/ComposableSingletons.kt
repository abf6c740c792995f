package rw.lyrica.music.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import rw.lyrica.music.ui.screens.FollowingScreen

/** Navigation destination content showing the following screen. */
@androidx.compose.runtime.Stable
val followingScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    FollowingScreen()
}
