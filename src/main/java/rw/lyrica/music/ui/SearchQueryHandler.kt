package rw.lyrica.music.ui

/**
 * Forwards each query string unchanged to the view model's search.
 */
internal class SearchQueryHandler(private val receiver: LyricaViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.search(query)
    }
}
