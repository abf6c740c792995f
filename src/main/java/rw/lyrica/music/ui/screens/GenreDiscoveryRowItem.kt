/*
 * Draws one row of genre cards from a list of rows that are already grouped, with the cards
 * sharing the row width equally.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class GenreDiscoveryRowItem(
    private val items: List<List<String>>,
    private val openGenre: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, and each inner list is one visual row.
        val row = items[index]
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            row.forEach { genre ->
                GenreCard(genre = genre, onClick = { openGenre(genre) }, modifier = Modifier.weight(1f))
            }
            // Keeps a lone card in the last row at the same width as the others
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
