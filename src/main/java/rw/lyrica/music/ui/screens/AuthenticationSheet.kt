/*
 * Shows a bottom sheet with one of two states, driven by the user flow from AuthSession: an
 * account menu when someone is signed in, or a Google sign-in prompt when no one is. The collected
 * user picks the branch, and a fallback profile name is fetched once per user id. Menu buttons
 * pass a route string to onNavigate and then close the sheet. Sign-in and sign-out run in a
 * coroutine and share the loading and error state shown at the bottom of the sheet. A sign-in
 * failure that needs a device account opens a dialog whose steps depend on an emulator check.
 */
package rw.lyrica.music.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.auth.googleSignInErrorMessage
import rw.lyrica.music.auth.googleSignInNeedsAccount
import rw.lyrica.music.data.ProfileRepository
import rw.lyrica.music.ui.components.LyricaLogo
import rw.lyrica.music.ui.theme.LyricaHello
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * profileRepository and onNavigate are optional. Without the repository no fallback name is
 * fetched, and without onNavigate every menu button only dismisses the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthenticationSheet(
    auth: AuthSession,
    profileRepository: ProfileRepository? = null,
    onNavigate: ((String) -> Unit)? = null,
    dismiss: () -> Unit,
) {
    // Collecting the flow as state recomposes the sheet when the session signs in or out, so it
    // switches between the two branches below without being reopened.
    val user by auth.user.collectAsState()
    val scope = rememberCoroutineScope()
    // loading and error are shared by the sign-in and sign-out handlers and are drawn under
    // whichever branch is showing.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showAddAccountDialog by remember { mutableStateOf(false) }

    // Stays null until a fetch succeeds. It is read only when the user's first and last names join
    // to a blank string.
    var profileName by remember { mutableStateOf<String?>(null) }

    // Fetch the profile name from the repository if available
    LaunchedEffect(user?.id) {
        // The effect is keyed on the user id, so it reruns when a different user signs in.
        // Exceptions are swallowed, so a failed fetch just leaves the generic fallback name in
        // play.
        if (user != null && profileRepository != null) {
            try {
                profileName = profileRepository.fetchSummary().profile.name
            } catch (e: Exception) {
            }
        }
    }

    // Passing dismiss as onDismissRequest means a swipe or outside tap closes the sheet through
    // the same callback the buttons use.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LyricaLogo()
            // user is a delegated property, which Kotlin cannot smart-cast, so the reads inside
            // this branch use !! after the null check.
            if (user != null) {
                if (user!!.imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = user!!.imageUrl,
                        contentDescription = "Profile image",
                        modifier = Modifier.size(72.dp),
                    )
                } else {
                    Icon(Icons.Default.AccountCircle, null, modifier = Modifier.size(72.dp), tint = LyricaHello)
                }
                
                // listOfNotNull drops missing parts before joining. For example, firstName "Ada"
                // with a null lastName gives "Ada", and two nulls give "", which triggers the
                // fallback below.
                val fullName = listOfNotNull(user!!.firstName, user!!.lastName).joinToString(" ")
                // The fallback order is the joined name, then the fetched profile name, then the
                // fixed "Lyrica listener" label.
                val displayName = fullName.ifBlank { profileName ?: "Lyrica listener" }

                Text(
                    text = displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleMedium
                )
                
                // Takes the first address when there is one. A null or empty list yields "", so
                // the Text below renders empty rather than failing.
                val email = user!!.emailAddresses?.firstOrNull()?.emailAddress.orEmpty()
                Text(
                    text = email,
                    color = LyricaMuted,
                    style = MaterialTheme.typography.bodySmall
                )

                // --- Profile Menu ---
                
                // Group 1: Library At A Glance
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Library at a glance",
                        color = LyricaHello,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                    
                    // Each menu button follows the same pattern: hand a route string to
                    // onNavigate, then close the sheet. The route strings must match whatever
                    // destinations the caller handles.
                    Button(
                        onClick = { 
                            onNavigate?.invoke("likes")
                            dismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        likedSongsButtonContent()
                    }
                    
                    Button(
                        onClick = { 
                            onNavigate?.invoke("saves")
                            dismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        savedSongsButtonContent()
                    }

                    Button(
                        onClick = { 
                            onNavigate?.invoke("playlists")
                            dismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        playlistsButtonContent()
                    }

                    Button(
                        onClick = { 
                            onNavigate?.invoke("following")
                            dismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        followingButtonContent()
                    }

                    Button(
                        onClick = { 
                            onNavigate?.invoke("history")
                            dismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        historyButtonContent()
                    }
                }

                // Group 2: Account & Security
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Account & Security",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )

                    // This button and the one below both send the "profile" route.
                    Button(
                        onClick = { 
                            onNavigate?.invoke("profile")
                            dismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        editProfileButtonContent()
                    }
                    
                    // This button uses the errorContainer color and keeps the default button
                    // shape, unlike the other menu buttons, which set a 12 dp rounded shape.
                    Button(
                        onClick = { 
                            onNavigate?.invoke("profile")
                            dismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        deleteAccountButtonContent()
                    }
                }

                // The work runs in the composition-bound scope, so it is cancelled if the sheet
                // leaves composition before signOut returns.
                Button(
                    onClick = {
                        scope.launch {
                            loading = true
                            // A sign-out failure records a message and keeps the sheet open to
                            // show it; loading is reset either way.
                            val result = runCatching { auth.signOut() }
                                .onFailure { error = it.localizedMessage }
                            loading = false
                            // The sheet closes only after a successful sign-out. On success the
                            // user flow also turns null, which would otherwise switch the sheet to
                            // the sign-in branch.
                            if (result.isSuccess) dismiss()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    signOutButtonContent()
                }
            }
            // This is a separate check rather than an else. Both checks read the same user value
            // within one composition, so only one branch renders at a time.
            if (user == null) {
                Text(
                    text = "Your music, made personal",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineSmall
                )
                Button(
                    onClick = {
                        scope.launch {
                            loading = true
                            // Clears the message from any earlier attempt so that a stale error is
                            // not shown while the new attempt runs.
                            error = null
                            // When no Google account is on the device, offer to add one instead of an error.
                            val result = runCatching { auth.signInWithGoogle() }
                            // Dismiss is requested before the failure handling and the loading
                            // reset, and loading = false still runs afterwards in both outcomes.
                            if (result.isSuccess) dismiss()
                            result.onFailure { throwable ->
                                if (googleSignInNeedsAccount(throwable)) {
                                    showAddAccountDialog = true
                                } else {
                                    error = googleSignInErrorMessage(throwable)
                                }
                            }
                            loading = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(28.dp),
                ) {
                    continueWithGoogleButtonContent()
                }
                Text(
                    text = "Google creates an account automatically when you are new to Lyrica.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Rendered after either branch, so sign-in and sign-out failures appear in the same
            // place.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Shown while either coroutine is running, between its loading = true and loading =
            // false lines.
            if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }

    // The dialog is drawn beside the sheet rather than inside it, and it is closed only by
    // clearing this flag through onDismiss.
    if (showAddAccountDialog) {
        AddGoogleAccountDialog(
            onDismiss = { showAddAccountDialog = false },
            isEmulator = isRunningOnEmulator(),
        )
    }
}

// Heuristic check for an emulator, based on the build fingerprint and model.
private fun isRunningOnEmulator(): Boolean {
    // Both values are lowercased so the substring checks ignore case. For example, a model of
    // "Android SDK built for x86" becomes lowercase and matches the fourth check.
    val fingerprint = Build.FINGERPRINT.lowercase()
    val model = Build.MODEL.lowercase()
    // A single matching substring is enough to return true. Any device whose fingerprint contains
    // "generic" is therefore treated as an emulator too.
    return fingerprint.contains("generic") ||
        fingerprint.contains("emulator") ||
        model.contains("emulator") ||
        model.contains("android sdk built for") ||
        model.contains("google sdk")
}

/**
 * The dialog has only a confirm button, and both it and an outside tap call onDismiss. It does not
 * retry sign-in, so the user must press the sign-in button again afterwards.
 */
@Composable
private fun AddGoogleAccountDialog(onDismiss: () -> Unit, isEmulator: Boolean) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { gotItTextButtonContent() } },
        icon = { accountCircleIcon() },
        title = { addGoogleAccountText() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Google sign-in needs a Google account on this device. Follow these steps, then try again:")
                // The emulator path lists four steps, starting with creating a Play image. The
                // device path lists three steps and adds a note about Google Play services.
                if (isEmulator) {
                    StepText(1, "Open Android Studio's Device Manager and create an emulator with a Google Play image (e.g. Pixel 9 — Google Play).")
                    StepText(2, "Start the emulator, open Settings → Accounts → Add account → Google.")
                    StepText(3, "Sign in with your Google account.")
                    StepText(4, "Return to Lyrica and tap Continue with Google again.")
                } else {
                    StepText(1, "Open Settings → Passwords & accounts → Add account → Google.")
                    StepText(2, "Sign in with your Google account.")
                    StepText(3, "Return to Lyrica and tap Continue with Google again.")
                    Text(
                        "Google sign-in also requires Google Play services, so it won't work on devices without them.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}

@Composable
private fun StepText(number: Int, text: String) {
    // The step number is passed in by the caller rather than counted, so the two lists above keep
    // their own numbering.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text("$number.", fontWeight = FontWeight.Bold)
        Text(text)
    }
}
