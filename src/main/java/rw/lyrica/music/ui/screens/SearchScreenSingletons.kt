/*
 * Keeps the search screen's fixed labels, icon, placeholder and list entries as composable lambdas
 * in one object, so each use gets the same instance. The receiver-less ones fit plain slot
 * parameters, while the LazyItemScope ones fit lazy-list items.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object SearchScreenSingletons {
    val rwandaLabel: @Composable () -> Unit = {
        Text(text = "Rwanda")
    }

    val worldwideLabel: @Composable () -> Unit = {
        Text(text = "Worldwide")
    }

    /**
     * With contentDescription null, accessibility services get no spoken label for this icon.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
        )
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Songs, artists, or lyrics")
    }

    val browseGenresHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Browse Genres",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
    }

    /**
     * Fills the width and pads 32 dp on every side, setting the message apart from nearby items.
     */
    val noResultsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No results found.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
