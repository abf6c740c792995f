package rw.lyrica.music.data.network

/**
 * Service addresses, read once from the Java system properties "lyrica.<name>" when the config is
 * built. An unset property reads as blank, which every caller treats as "not configured".
 * primaryBackendUrl and fallbackBaseUrl are set with a trailing '/'; the others without one.
 */
class AppConfig {
    val lyricaApiUrl: String = setting("lyricaApiUrl")
    val recommendationsApiUrl: String = setting("recommendationsApiUrl")
    val supabaseUrl: String = setting("supabaseUrl")
    val supabaseKey: String = setting("supabaseKey")
    val primaryBackendUrl: String = setting("primaryBackendUrl")
    val fallbackBaseUrl: String = setting("fallbackBaseUrl")

    private fun setting(name: String): String = System.getProperty("lyrica.$name").orEmpty()
}
