package rw.lyrica.music.testing

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import rw.lyrica.music.LyricaApplication
import rw.lyrica.stubs.StubBackend

/** The stub backend, started once per JVM, and the settings that point the app at it. */
object Backend {
    val server: StubBackend by lazy { StubBackend.startDefault() }

    fun applySettings() {
        server.appSettings().forEach { (key, value) -> System.setProperty(key, value) }
    }

    /** Signs in through the app's own AuthSession with the Google account the Clerk stand-in is given. */
    fun signIn(email: String = "ada@example.com", name: String? = "Ada Lovelace") {
        System.setProperty("clerk.stub.googleAccount", email)
        if (name == null) System.clearProperty("clerk.stub.googleName") else System.setProperty("clerk.stub.googleName", name)
        runBlocking { app().container.authSession.signInWithGoogle() }
    }

    fun signOut() = runBlocking { app().container.authSession.signOut() }

    private fun app(): LyricaApplication = ApplicationProvider.getApplicationContext()
}
