/*
 * Shows a blocking dialog that asks a signed-in user who has neither a first nor a last name to
 * enter one, and renders nothing otherwise. On submit, the typed text is split into a first word
 * and the remainder. These are written to the Clerk user, with one retry that copies the first
 * name into the last name if the update fails. The full name is then posted with the session
 * bearer token to the backend set-name endpoint, the user is reloaded, and a local flag hides the
 * dialog. Only failures in the token, URL or backend step reach the inline error text; failures in
 * the Clerk update and reload are swallowed.
 */
package rw.lyrica.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.clerk.api.network.serialization.ClerkResult
import com.clerk.api.user.User
import com.clerk.api.user.reload
import com.clerk.api.user.update
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rw.lyrica.music.auth.AuthSession
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient

/**
 * The dialog emits no UI unless the open condition holds, so the caller can keep it in the
 * composition permanently and only pass in the current sign-in state and user.
 */
@Composable
fun RequireNameDialog(
    auth: AuthSession,
    config: AppConfig,
    network: NetworkClient,
    isSignedIn: Boolean,
    user: User?,
) {
    var name by remember { mutableStateOf("") }
    // Set before the coroutine starts and cleared in its finally block; it disables the button so
    // one submission cannot overlap another.
    var isSubmitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the user id, so switching accounts resets the flag, while the same account keeps it
    // true after success even before the refreshed user object arrives.
    var justCompleted by remember(user?.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Recomputed whenever the user value changes. Since full is non-blank exactly when either
    // trimmed part is non-blank, a user counts as named if either name has text; for example,
    // firstName "  " and lastName "Doe" gives true.
    val hasName = remember(user) {
        val first = user?.firstName?.trim().orEmpty()
        val last = user?.lastName?.trim().orEmpty()
        val full = listOfNotNull(first.takeIf { it.isNotEmpty() }, last.takeIf { it.isNotEmpty() })
            .joinToString(" ").trim()
        first.isNotBlank() || full.isNotBlank()
    }

    val open = isSignedIn && user != null && !hasName && !justCompleted

    // The extra null test lets the closure below use user as non-null without !!, because the
    // compiler cannot infer that from open.
    if (!open || user == null) return

    fun submit() {
        val fullName = name.trim()
        // For example, " A " trims to "A" and is rejected here; the button applies the same check,
        // so this mainly guards direct calls.
        if (fullName.length < 2) {
            error = "Please enter a valid name with at least 2 characters."
            return
        }
        isSubmitting = true
        error = null

        scope.launch {
            try {
                // Splits on any run of whitespace. For example, "Ada  Lovelace King" gives
                // firstName "Ada" and lastName "Lovelace King", while a single word such as "Cher"
                // leaves lastName null.
                val parts = fullName.split("\\s+".toRegex())
                val firstName = parts.firstOrNull() ?: fullName
                val lastName = parts.drop(1).joinToString(" ").ifBlank { null }

                // Primary: update Clerk user names.
                try {
                    // A rejected update comes back as a ClerkResult.Failure value rather than an
                    // exception, so both paths are handled.
                    val updateRes = user.update(User.UpdateParams(firstName = firstName, lastName = lastName))
                    if (updateRes is ClerkResult.Failure) {
                        // Retry with the first name as last name when none was given.
                        try {
                            // The retry changes the request only when lastName was null; its
                            // outcome is ignored either way, so the backend sync always runs next.
                            user.update(User.UpdateParams(firstName = firstName, lastName = lastName ?: firstName))
                        } catch (_: Exception) {
                            // ignore
                        }
                    }
                } catch (_: Exception) {
                    // A thrown exception gets the same single retry as a Failure result.
                    try {
                        user.update(User.UpdateParams(firstName = firstName, lastName = lastName ?: firstName))
                    } catch (_: Exception) {
                        // ignore
                    }
                }

                // Sync the name to the backend via the set-name endpoint.
                val token = try {
                    // A failing token fetch is folded into null, so it ends in the "Missing auth
                    // token" message shown by the outer catch.
                    auth.token()
                } catch (_: Exception) {
                    null
                }
                if (token.isNullOrBlank()) throw IllegalStateException("Missing auth token")
                // Trimming trailing slashes avoids a double slash in the path. toHttpUrl throws on
                // a malformed base URL, and that message is shown to the user.
                val url = (config.lyricaApiUrl.trimEnd('/') + "/api/user/set-name").toHttpUrl()
                // Backslashes are escaped before quotes; the reverse order would double the
                // backslash added in front of each quote. For example, the input a"b becomes
                // {"name":"a\"b"}.
                val body = "{\"name\":\"" + fullName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"
                val req = Request.Builder()
                    .url(url)
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .build()
                // The response is checked as text below, not parsed.
                val res = network.execute(req)
                // It counts as failure only when the text contains "error" and lacks "success", so
                // a body with both words, or with neither, is treated as saved.
                if (!res.contains("success") && res.contains("error")) {
                    throw IllegalStateException("Failed to save your name.")
                }

                try {
                    // A reload failure is ignored, because justCompleted alone is enough to close
                    // the dialog.
                    user.reload()
                } catch (_: Exception) {
                    // ignore
                }
                // This state write from the coroutine closes the dialog on the next recomposition.
                justCompleted = true
            } catch (e: Exception) {
                // A null or blank exception message falls back to the generic text.
                error = e.message?.ifBlank { null } ?: "Something went wrong. Please try again."
            } finally {
                // Runs on both success and failure, so the button is never left stuck in the
                // saving state.
                isSubmitting = false
            }
        }
    }

    // The empty dismiss callback and both false flags make back presses and outside taps do
    // nothing. With the platform default width turned off, the 92% width below takes effect.
    Dialog(
        onDismissRequest = { /* required: cannot be dismissed */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF1E1D24))
                .border(1.dp, Color(0xFF343240), RoundedCornerShape(24.dp))
                .padding(24.dp),
        ) {
            // Background blob
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 16.dp, y = (-16).dp)
                    .size(80.dp)
                    .background(Color(0xFFFFAD87).copy(alpha = 0.12f), RoundedCornerShape(40.dp)),
            )

            // Stacks the header, title, optional error, input and button, with 16dp between each.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Header row with the person badge and the "Required" pill.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF25232F))
                            .border(1.dp, Color(0xFF343240), RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Person, contentDescription = null, tint = Color(0xFFFFAD87), modifier = Modifier.size(20.dp))
                    }
                    Surface(
                        color = Color(0xFFFFAD87).copy(alpha = 0.15f),
                        shape = RoundedCornerShape(20.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFFFAD87).copy(alpha = 0.3f)),
                    ) {
                        Text(
                            "Required",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = Color(0xFFFFAD87),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("What is your name?", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Please provide your name to finish setting up your account and personalize your music experience on Lyrica.",
                        color = Color(0xFF9CA3AF), lineHeight = 18.sp, style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Shown only while an error is set; typing in the field clears it.
                if (error != null) {
                    Surface(
                        color = Color(0xFFEF4444).copy(alpha = 0.10f),
                        shape = RoundedCornerShape(12.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFEF4444).copy(alpha = 0.3f)),
                    ) {
                        // Because error is a delegated property, it cannot be smart-cast, hence
                        // the !!. It was checked non-null just above in the same composition.
                        Text(
                            error!!,
                            modifier = Modifier.padding(12.dp),
                            color = Color(0xFFF87171),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Single name field
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Name *", color = Color(0xFFD1D5DB), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                    // Any edit clears a shown error, so a stale message does not stay up while the
                    // user corrects the input.
                    OutlinedTextField(
                        value = name,
                        onValueChange = {
                            name = it
                            if (error != null) error = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Your name") },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color(0xFF16151A),
                            unfocusedContainerColor = Color(0xFF16151A),
                            cursorColor = Color(0xFFFFAD87),
                            focusedBorderColor = Color(0xFFFFAD87),
                            unfocusedBorderColor = Color(0xFF343240),
                            focusedPlaceholderColor = Color(0xFF6B7280),
                            unfocusedPlaceholderColor = Color(0xFF6B7280),
                        ),
                        singleLine = true,
                    )
                    Text("This name will appear on your profile and interactions across Lyrica.", color = Color(0xFF6B7280), style = MaterialTheme.typography.labelSmall, lineHeight = 14.sp)
                }

                // Uses the same trimmed two-character rule as submit and is also false while
                // saving, which blocks a second tap during the request.
                val canSubmit = !isSubmitting && name.trim().length >= 2
                Button(
                    onClick = { submit() },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFAD87),
                        contentColor = Color(0xFF0F172A),
                        disabledContainerColor = Color(0xFFFFAD87).copy(alpha = 0.6f),
                    ),
                ) {
                    // While saving, a small spinner and "Saving..." replace the "Continue" label
                    // so the button keeps its size.
                    if (isSubmitting) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color(0xFF0F172A), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Saving...", fontWeight = FontWeight.Black, letterSpacing = 0.3.sp)
                    } else {
                        Text("Continue", fontWeight = FontWeight.Black, letterSpacing = 0.3.sp)
                        Spacer(Modifier.width(8.dp))
                        Text("→", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
