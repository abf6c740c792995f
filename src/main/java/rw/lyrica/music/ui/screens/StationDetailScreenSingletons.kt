package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// White back arrow for the station detail top bar.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ArrowBack,
        contentDescription = "Back",
        tint = Color.White,
    )
}

// Badge label shown over a station with a custom cover.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val customCoverBadge: @Composable () -> Unit = {
    Text(
        "Custom cover",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}

// Content of the "Play Station" button.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val playStationButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Play Station", fontWeight = FontWeight.Bold)
}

// Bottom space at the end of the station detail list.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(80.dp))
}
