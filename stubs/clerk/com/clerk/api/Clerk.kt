// Stand-in for the Clerk Android SDK (com.clerk.api), written from this app's callers only.
// Nobody is signed in at start. Google one-tap signs in the account named by the system property
// clerk.stub.googleAccount (an e-mail; unset or blank = no Google account on the device), with the
// display name from clerk.stub.googleName ("First Last"; unset = no name). Session tokens carry the
// user id and e-mail signed with HMAC-SHA256 under clerk.stub.secret; the stub backend checks them.
// clerk.stub.googleOneTap=false turns Google one-tap off (the "not configured" path).
package com.clerk.api

import android.app.Activity
import android.content.Context
import com.clerk.api.auth.Auth
import com.clerk.api.user.User
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Clerk {
    private val currentUser = MutableStateFlow<User?>(null)

    /** Accounts known to this process, by user id (names saved by update live here). */
    internal val accounts = ConcurrentHashMap<String, User>()
    internal var publishableKey: String = ""
        private set

    val userFlow: StateFlow<User?> = currentUser
    val isSignedIn: Boolean get() = currentUser.value != null
    val isGoogleOneTapEnabled: Boolean
        get() = publishableKey.isNotBlank() && System.getProperty("clerk.stub.googleOneTap") != "false"
    val auth: Auth = Auth()

    /** Starts the SDK signed out, forgetting the accounts and sessions of any earlier start. */
    fun initialize(context: Context, publishableKey: String) {
        this.publishableKey = publishableKey
        accounts.clear()
        auth.pendingSessions.clear()
        currentUser.value = null
    }

    fun attachActivity(activity: Activity) = Unit

    internal fun activate(user: User?) {
        currentUser.value = user
    }

    internal fun publishIfCurrent(user: User) {
        if (currentUser.value?.id == user.id) currentUser.value = user
    }
}
