package rw.lyrica.music.data.model

/**
 * Public, since the public parseCta returns it.
 */
data class ParsedCta(
    val ticketUrl: String?,
)
