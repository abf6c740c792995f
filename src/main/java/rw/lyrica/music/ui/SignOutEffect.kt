package rw.lyrica.music.ui

import kotlinx.coroutines.CoroutineScope

import rw.lyrica.music.AppContainer

/**
 * A suspend block with a CoroutineScope receiver that signs out the shared auth session.
 */
internal class SignOutEffect(private val container: AppContainer) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        container.authSession.signOut()
    }
}
