// Stand-in for the Clerk Android SDK (com.clerk.api), written from this app's callers only.
package com.clerk.api.user

import com.clerk.api.Clerk
import com.clerk.api.network.serialization.ClerkErrorResponse
import com.clerk.api.network.serialization.ClerkResult

/** A Clerk user; [imageUrl] is blank when the account has no picture. */
data class User(
    val id: String,
    val firstName: String?,
    val lastName: String?,
    val username: String?,
    val imageUrl: String,
    val emailAddresses: List<EmailAddress>?,
) {
    data class UpdateParams(val firstName: String? = null, val lastName: String? = null)
}

data class EmailAddress(val id: String, val emailAddress: String)

/** Saves the given names on the account; the signed-in user shows them after [reload]. */
suspend fun User.update(params: User.UpdateParams): ClerkResult<User, ClerkErrorResponse> {
    val stored = Clerk.accounts[id] ?: return ClerkResult.failure("User $id not found")
    val updated = stored.copy(
        firstName = params.firstName ?: stored.firstName,
        lastName = params.lastName ?: stored.lastName,
    )
    Clerk.accounts[id] = updated
    return ClerkResult.Success(updated)
}

/** Fetches the account again and publishes it as the current user when it is the signed-in one. */
suspend fun User.reload(): ClerkResult<User, ClerkErrorResponse> {
    val stored = Clerk.accounts[id] ?: return ClerkResult.failure("User $id not found")
    Clerk.publishIfCurrent(stored)
    return ClerkResult.Success(stored)
}
