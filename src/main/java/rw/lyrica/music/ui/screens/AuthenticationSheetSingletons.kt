/*
 * Holds fixed labels and an icon as top-level composable lambdas, each created once, so callers
 * passing them into Compose slots reuse the same instance on every recomposition. Most take a
 * RowScope receiver so they fit button content slots.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val likedSongsButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Liked songs")
}

internal val savedSongsButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Saved songs")
}

internal val playlistsButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Playlists")
}

internal val followingButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Following")
}

internal val historyButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "History")
}

internal val editProfileButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Edit profile")
}

/**
 * Drawn in the theme's onErrorContainer colour, which Material 3 pairs with an errorContainer
 * background.
 */
internal val deleteAccountButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Delete account", color = MaterialTheme.colorScheme.onErrorContainer)
}

internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Sign Out")
}

internal val continueWithGoogleButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Continue with Google", fontWeight = FontWeight.Bold)
}

/**
 * A null contentDescription makes accessibility services skip the icon, so nearby text must carry
 * the meaning.
 */
internal val accountCircleIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.AccountCircle, contentDescription = null)
}

/**
 * Takes no RowScope receiver, so it fits slots that expect a plain composable.
 */
internal val addGoogleAccountText: @Composable () -> Unit = {
    Text(text = "Add a Google account")
}

internal val gotItTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Got it")
}
