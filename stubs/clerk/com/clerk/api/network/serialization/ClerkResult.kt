// Stand-in for the Clerk Android SDK (com.clerk.api), written from this app's callers only.
package com.clerk.api.network.serialization

/** Outcome of a Clerk call: a value, or a failure with a throwable and/or an error body. */
sealed class ClerkResult<out T, out E> {
    data class Success<out T>(val value: T) : ClerkResult<T, Nothing>()

    data class Failure<out E>(val error: E? = null, val throwable: Throwable? = null) : ClerkResult<Nothing, E>()

    companion object {
        internal fun failure(message: String): Failure<ClerkErrorResponse> =
            Failure(ClerkErrorResponse(message), IllegalStateException(message))
    }
}

/** Error body of a failed Clerk call. */
data class ClerkErrorResponse(val message: String)
