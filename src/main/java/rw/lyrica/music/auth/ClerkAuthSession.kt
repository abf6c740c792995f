/*
 * Adapts the app's AuthSession contract to the Clerk SDK, and valueOrThrow turns every Clerk
 * failure into an exception. Google sign-in first checks that One Tap is enabled, then runs One
 * Tap and picks the new session id. It then makes that session active and waits up to five seconds
 * for the user flow to emit a non-null user.
 */
package rw.lyrica.music.auth

import com.clerk.api.Clerk
import com.clerk.api.user.User
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Clerk implementation of [AuthSession]. */
class ClerkAuthSession : AuthSession {

    override val user: StateFlow<User?> = Clerk.userFlow
    override val isSignedIn: Boolean get() = Clerk.isSignedIn

    override suspend fun token(): String? = Clerk.auth.getToken().valueOrThrow()

    override suspend fun signInWithGoogle() {
        check(Clerk.isGoogleOneTapEnabled) {
            "Google sign-in is not configured for this Android application."
        }
        val result = Clerk.auth.signUpWithGoogleOneTap().valueOrThrow()
        val sessionId = completedGoogleSessionId(
            signInSessionId = result.signIn?.createdSessionId,
            signUpSessionId = result.signUp?.createdSessionId,
        )
        // The result carries a sign-in/sign-up, not an active session. Activate it
        // explicitly and wait for the user to appear.
        Clerk.auth.setActive(sessionId).valueOrThrow()
        // If no user appears within 5000 ms, withTimeoutOrNull returns null and checkNotNull
        // throws IllegalStateException with the retry message.
        checkNotNull(withTimeoutOrNull(5_000) { user.filterNotNull().first() }) {
            "Your Google account was created, but its session could not be activated. Please try again."
        }
    }

    override suspend fun signOut() {
        Clerk.auth.signOut().valueOrThrow()
    }
}
