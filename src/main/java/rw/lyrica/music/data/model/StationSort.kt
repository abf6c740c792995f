/*
 * Lists the station sort orders, each carrying a lowercase string in apiValue.
 */
package rw.lyrica.music.data.model

enum class StationSort(val apiValue: String) {
    TRENDING("trending"),
    POPULAR("popular"),
    RECENT("recent"),
}
