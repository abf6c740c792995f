package rw.lyrica.music.data.model

/**
 * Private to this file, so no other file can construct or read it.
 */
private data class ParsedCta(
    val ticketUrl: String?,
)
