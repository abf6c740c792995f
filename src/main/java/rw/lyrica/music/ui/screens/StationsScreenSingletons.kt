package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import rw.lyrica.music.ui.theme.LyricaMuted

// Placeholder of the station search field.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search stations", color = LyricaMuted)
}

// Leading icon of the station search field.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
        tint = LyricaMuted,
    )
}

// Badge label shown on custom stations.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val customBadge: @Composable () -> Unit = {
    Text(
        "Custom",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}
