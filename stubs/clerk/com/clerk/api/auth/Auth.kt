// Stand-in for the Clerk Android SDK (com.clerk.api), written from this app's callers only.
// See com.clerk.api.Clerk for the system properties that drive it.
package com.clerk.api.auth

import com.clerk.api.Clerk
import com.clerk.api.network.serialization.ClerkErrorResponse
import com.clerk.api.network.serialization.ClerkResult
import com.clerk.api.user.EmailAddress
import com.clerk.api.user.User
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SignIn(val createdSessionId: String?)

class SignUp(val createdSessionId: String?)

/** Result of Google one-tap: a sign-in for a known account, a sign-up for a new one. */
class OAuthResult(val signIn: SignIn? = null, val signUp: SignUp? = null)

class Auth internal constructor() {
    /** Sessions created by one-tap and not yet activated: session id to user id. */
    internal val pendingSessions = ConcurrentHashMap<String, String>()

    /** The signed-in user's session token, or null while signed out. */
    suspend fun getToken(): ClerkResult<String?, ClerkErrorResponse> =
        ClerkResult.Success(Clerk.userFlow.value?.let { sessionToken(it) })

    suspend fun signUpWithGoogleOneTap(): ClerkResult<OAuthResult, ClerkErrorResponse> {
        val email = System.getProperty("clerk.stub.googleAccount").orEmpty().trim()
        if (email.isEmpty()) {
            return ClerkResult.failure("No credentials available: no Google account on this device")
        }
        val id = "user_" + MessageDigest.getInstance("SHA-256")
            .digest(email.lowercase().toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        val sessionId = "sess_" + UUID.randomUUID().toString().replace("-", "")
        pendingSessions[sessionId] = id
        val known = Clerk.accounts.containsKey(id)
        if (!known) {
            val name = System.getProperty("clerk.stub.googleName").orEmpty().trim()
            Clerk.accounts[id] = User(
                id = id,
                firstName = name.substringBefore(' ').ifBlank { null },
                lastName = name.substringAfter(' ', "").trim().ifBlank { null },
                username = null,
                imageUrl = "",
                emailAddresses = listOf(EmailAddress("idn_$id", email)),
            )
        }
        return ClerkResult.Success(if (known) OAuthResult(signIn = SignIn(sessionId)) else OAuthResult(signUp = SignUp(sessionId)))
    }

    suspend fun setActive(sessionId: String): ClerkResult<Unit, ClerkErrorResponse> {
        val user = pendingSessions.remove(sessionId)?.let { Clerk.accounts[it] }
            ?: return ClerkResult.failure("Session $sessionId not found")
        Clerk.activate(user)
        return ClerkResult.Success(Unit)
    }

    suspend fun signOut(): ClerkResult<Unit, ClerkErrorResponse> {
        Clerk.activate(null)
        return ClerkResult.Success(Unit)
    }

    /** "stub.<base64url(userId + '\n' + email)>.<base64url(HMAC-SHA256(secret, that payload))>". */
    private fun sessionToken(user: User): String {
        val secret = System.getProperty("clerk.stub.secret").orEmpty().ifBlank { "lyrica-stub" }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val payload = b64.encodeToString((user.id + "\n" + user.emailAddresses?.firstOrNull()?.emailAddress.orEmpty()).toByteArray())
        return "stub.$payload." + b64.encodeToString(mac.doFinal(payload.toByteArray()))
    }
}
