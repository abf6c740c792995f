package rw.lyrica.music.ui

/** The bottom-bar tabs, in display order; route is the NavHost destination each one opens. */
enum class TopDestination(val route: String, val label: String) {
    HOME("home", "Home"),
    STATIONS("stations", "Stations"),
    EVENTS("events", "Events"),
    DOWNLOADS("downloads", "Downloads"),
}
