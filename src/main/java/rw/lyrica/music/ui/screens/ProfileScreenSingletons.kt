/*
 * Holds fixed profile-screen Compose content as lambdas kept in one object, so every caller gets
 * the same lambda instance. Callers pass them into slots: the RowScope ones match a Material3
 * Button's content, the LazyItemScope one matches a lazy-list item, and dangerZoneSection takes no
 * receiver. None read or keep state.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rw.lyrica.music.ui.theme.LyricaMuted

internal object ProfileScreenSingletons {
    /**
     * Lays out a heading, a muted note and a full-width button; spacedBy puts 12 dp between each
     * pair of children, and Alignment.Start keeps the two texts left-aligned.
     */
    val dangerZoneSection: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Danger zone",
                color = Color(0xFFF87171),
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Delete your account permanently.",
                color = LyricaMuted,
                style = MaterialTheme.typography.bodySmall
            )
            // The label's white color is set on the Text itself, so it does not rely on the
            // content color derived from this custom container color.
            Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF7F1D1D)
                )
            ) {
                Text(
                    text = "Delete my account",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    /**
     * Same text and styling as the button label in dangerZoneSection, but typed with a RowScope
     * receiver so it fits a Button's content parameter.
     */
    val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete my account",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    val signOutButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sign out",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Adds only 40 dp of empty height as a lazy-list item.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(40.dp))
    }
}
