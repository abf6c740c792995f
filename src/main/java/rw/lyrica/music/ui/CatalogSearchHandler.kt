package rw.lyrica.music.ui

/**
 * Same forwarding as SearchQueryHandler: each query goes straight to search.
 */
internal class CatalogSearchHandler(private val receiver: LyricaViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.search(query)
    }
}
