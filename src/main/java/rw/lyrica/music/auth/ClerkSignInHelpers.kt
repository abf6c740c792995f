/*
 * Helpers for Clerk Google sign-in: they unwrap results into values or exceptions, choose the
 * session id to activate, and turn failure messages into user-facing text by lowercase substring
 * matching. The message mapper and googleSignInNeedsAccount share one missing-account check, so
 * both treat the same errors alike.
 */
package rw.lyrica.music.auth

import com.clerk.api.network.serialization.ClerkResult

// Unwraps a ClerkResult, throwing the failure's throwable or an error built from it.
internal fun <T, E> ClerkResult<T, E>.valueOrThrow(): T = when (this) {
    is ClerkResult.Success -> value
    is ClerkResult.Failure -> throw (throwable ?: IllegalStateException(error?.toString() ?: "Authentication failed"))
}

/**
 * The sign-in id wins; a null or blank one falls through to the sign-up id, e.g. ("", "s1") gives
 * "s1", and if both are unusable error throws IllegalStateException.
 */
internal fun completedGoogleSessionId(
    signInSessionId: String?,
    signUpSessionId: String?,
): String = signInSessionId?.takeIf { it.isNotBlank() }
    ?: signUpSessionId?.takeIf { it.isNotBlank() }
    ?: error("Google sign-in needs another step before it can finish. Check the Clerk social sign-up settings and try again.")

internal fun googleSignInErrorMessage(error: Throwable): String {
    val detail = error.message.orEmpty().lowercase()
    // The first matching branch wins, so a message with both "cancel" and "network" reports
    // cancellation. Unmatched messages are cut to 240 characters, and blank ones get the generic
    // text.
    return when {
        detail.contains("cancel") -> "Google sign-in was cancelled."
        detail.isMissingGoogleAccountError() ->
            "No Google account is available on this device. Add one in Settings or use another sign-in method."
        detail.contains("network") || detail.contains("connect") ->
            "Couldn't connect to Google sign-in. Check your connection and try again."
        detail.contains("google sign-in is not configured") ||
            detail.contains("google one tap") ||
            detail.contains("resource_mismatch") ||
            detail.contains("redirect url mismatch") ->
            "Google sign-in is not configured for this Android build."
        else -> error.message.orEmpty().take(240).ifBlank { "Google sign-in failed. Please try again." }
    }
}

internal fun googleSignInNeedsAccount(error: Throwable): Boolean =
    error.message.orEmpty().lowercase().isMissingGoogleAccountError()

private fun String.isMissingGoogleAccountError(): Boolean =
    contains("no google account") ||
        contains("no credentials") ||
        contains("no saved credentials")
