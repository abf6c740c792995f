package rw.lyrica.music.auth

import com.clerk.api.user.User
import kotlinx.coroutines.flow.StateFlow

/** Authentication contract used by the app. */
interface AuthSession {
    /**
     * Null while signed out; sign-in waits for this to become non-null before returning.
     */
    val user: StateFlow<User?>
    val isSignedIn: Boolean

    /** Current session token. */
    suspend fun token(): String?

    /** Google sign-in. Throws on cancellation or failure. */
    suspend fun signInWithGoogle()
    suspend fun signOut()
}
