package rw.lyrica.music.ui

import androidx.compose.runtime.State

import com.clerk.api.user.User

import kotlinx.coroutines.CoroutineScope

import rw.lyrica.music.AppContainer

internal class PersonalizationSync(private val container: AppContainer, private val userState: State<User?>) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Playback access is set before personalization is cleared or reloaded.
        container.playback.updateAuthenticationAccess(userState.value != null)
        // A null user means signed out, so personalization is dropped; otherwise recommendations
        // reload.
        if (userState.value == null) container.personalization.clear()
        else container.personalization.loadRecommendations()
    }
}
