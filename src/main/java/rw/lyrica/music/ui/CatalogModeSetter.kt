package rw.lyrica.music.ui

/**
 * Passes the mode string unchanged to setCatalogMode; nothing is checked here.
 */
internal class CatalogModeSetter(private val receiver: LyricaViewModel) : (String) -> Unit {
    override fun invoke(mode: String) {
        receiver.setCatalogMode(mode)
    }
}
