/*
 * Binds one genre string to openGenre, giving a no-argument click handler.
 */
package rw.lyrica.music.ui.screens

private class GenreDiscoveryGenreClick(
    private val openGenre: (String) -> Unit,
    private val genre: String
) : () -> Unit {
    override fun invoke() = openGenre(genre)
}
