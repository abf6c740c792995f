/*
 * Defines three result tabs, each paired with its label text.
 */
package rw.lyrica.music.ui.screens

enum class ResultTab(val label: String) {
    TOP("Top Results"),
    ARTISTS("Artists"),
    SONGS("Songs"),
}
