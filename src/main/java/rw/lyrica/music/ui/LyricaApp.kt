/*
 * Builds the app's root UI by collecting state from view models and the shared app container, then
 * handing it to a navigation-suite scaffold that hosts a string-routed NavHost with a mini player
 * laid over it. Every route is built by a small navigate lambda that URL-encodes its argument, and
 * the same lambdas are passed to screens and exposed through composition locals. Three pieces of
 * local state tie things together: the highlighted tab, whether the authentication sheet is open,
 * and the last catalog mode seen. Effects keyed on catalog mode and user id stop playback, refresh
 * stations and reload personalization. Connectivity comes from a callback-backed flow that is
 * started once per composition.
 */
package rw.lyrica.music.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import rw.lyrica.music.AppContainer
import rw.lyrica.music.R
import rw.lyrica.music.ui.components.CatalogNavigation
import rw.lyrica.music.ui.components.LocalCatalogNavigation
import rw.lyrica.music.ui.components.LocalDownloadRepository
import rw.lyrica.music.ui.components.LocalIsOnline
import rw.lyrica.music.ui.components.LocalIsSignedIn
import rw.lyrica.music.ui.components.LocalOnAuthRequired
import rw.lyrica.music.ui.components.LocalPersonalizationController
import rw.lyrica.music.ui.components.LocalPlaybackController
import rw.lyrica.music.ui.components.MiniPlayer
import rw.lyrica.music.ui.components.RequireNameDialog
import rw.lyrica.music.ui.components.YouTubeEngineHost
import rw.lyrica.music.ui.components.ExpandedPlayer
import rw.lyrica.music.ui.screens.ArtistDetailScreen
import rw.lyrica.music.ui.screens.AuthenticationSheet
import rw.lyrica.music.ui.screens.DownloadsScreen
import rw.lyrica.music.ui.screens.EventDetailScreen
import rw.lyrica.music.ui.screens.EventsScreen
import rw.lyrica.music.ui.screens.FollowingScreenWrapper
import rw.lyrica.music.ui.screens.GenreScreen
import rw.lyrica.music.ui.screens.HistoryScreenWrapper
import rw.lyrica.music.ui.screens.HomeScreen
import rw.lyrica.music.ui.screens.LikesScreenWrapper
import rw.lyrica.music.ui.screens.PlaylistsScreenWrapper
import rw.lyrica.music.ui.screens.ProfileScreen
import rw.lyrica.music.ui.screens.SavesScreenWrapper
import rw.lyrica.music.ui.screens.SearchScreen
import rw.lyrica.music.ui.screens.SongDetailScreen
import rw.lyrica.music.ui.screens.StationDetailScreen
import rw.lyrica.music.ui.screens.StationsScreen
import rw.lyrica.music.ui.theme.LyricaHello
import rw.lyrica.music.ui.theme.LyricaMuted

/**
 * The lifecycle-aware collectors below only collect while the lifecycle is at least STARTED, and
 * any new emission recomposes this whole function, so every screen argument read here stays
 * current.
 */
@Composable
fun LyricaApp(
    model: LyricaViewModel,
    container: AppContainer,
) {
    // Kept across recompositions, and every navigate lambda and back handler below closes over
    // this one controller.
    val navController = rememberNavController()
    val homeState by model.home.collectAsStateWithLifecycle()
    val searchState by model.search.collectAsStateWithLifecycle()
    val catalogMode by model.catalogMode.collectAsStateWithLifecycle()
    // Scoped to the nearest ViewModelStoreOwner, so the factory is only used the first time; later
    // recompositions get the existing instance.
    val stationsModel: StationsViewModel = viewModel(
        factory = StationsViewModelFactory(container.stationsRepository),
    )
    val stationsState by stationsModel.stations.collectAsStateWithLifecycle()
    val eventsModel: EventsViewModel = viewModel(
        factory = EventsViewModelFactory(container.eventsRepository),
    )
    val eventsState by eventsModel.events.collectAsStateWithLifecycle()
    // A null user means signed out; this drives isAuthenticated and both effects keyed on the user
    // id.
    val currentUser by container.authSession.user.collectAsStateWithLifecycle()
    val playbackState by container.playback.state.collectAsStateWithLifecycle()
    val recommendationState by container.personalization.recommendationState.collectAsStateWithLifecycle()
    // Saveable, so the highlighted tab survives configuration changes; it changes only through tab
    // clicks and navigateEvents, not through back navigation.
    var selectedDestination by rememberSaveable { mutableStateOf(TopDestination.HOME) }
    // Saveable as well, so an open authentication sheet is shown again after a configuration
    // change.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so it is null on first composition and again after a configuration change;
    // in both cases the catalog-mode effect skips stopping playback on its first run.
    var previousCatalogMode by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so work launched here, such as sign-out, is cancelled if LyricaApp
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Collapses the expanded player before navigating; Uri.encode keeps the slug a single path
    // segment, so "a/b" becomes "a%2Fb" and still matches song/{slug}.
    val navigateSong = { slug: String ->
        container.playback.showExpanded(false)
        navController.navigate("song/${Uri.encode(slug)}")
    }

    val navigateArtist = { slug: String ->
        container.playback.showExpanded(false)
        navController.navigate("artist/${Uri.encode(slug)}")
    }
    // Unlike the song and artist lambdas, these three leave the expanded player as it is.
    val navigateGenre = { name: String -> navController.navigate("genre/${Uri.encode(name)}") }
    val navigateStation = { slug: String -> navController.navigate("station/${Uri.encode(slug)}") }
    val navigateEvent = { slug: String -> navController.navigate("event/${Uri.encode(slug)}") }
    // launchSingleTop stops repeated calls from stacking a second events entry; it also highlights
    // the EVENTS tab, and it has no popUpTo, so the entries below are kept.
    val navigateEvents = {
        navController.navigate("events") { launchSingleTop = true }
        selectedDestination = TopDestination.EVENTS
    }

    val isAuthenticated = currentUser != null
    // Starts as true, so screens treat the app as online until the connectivity flow gives its
    // first reading.
    val isOnline by rememberNetworkConnectivity().collectAsState(initial = true)

    // When sign-in completes, restore the saved catalog mode.
    LaunchedEffect(currentUser?.id) {
        // Keyed on the id rather than the user object, so a refreshed user with the same id does
        // not restore again; on sign-out the key becomes null and this body does nothing.
        if (currentUser != null) model.restoreCatalogMode()
    }

    // Runs on first composition and on every mode change; if the mode changes while it is still
    // running, the old run is cancelled and a new one starts.
    LaunchedEffect(catalogMode) {
        // For example, previous null and current A does not stop playback, while previous A and
        // current B does.
        if (previousCatalogMode != null && previousCatalogMode != catalogMode) {
            container.playback.stop()
        }
        // Stations are refreshed for every mode, including the first one.
        stationsModel.refresh()
        // Recommendations load here only if a user is signed in when this runs; a later sign-in
        // does not rerun this effect unless catalogMode itself changes.
        if (currentUser != null) container.personalization.loadRecommendations()
        // Written last, so the next change is compared against the mode this run handled.
        previousCatalogMode = catalogMode
    }

    // Bar, rail and drawer all use the same two colors, and the indicator or container is
    // transparent, so selection is shown only by the icon and text color.
    val suiteColors = NavigationSuiteDefaults.itemColors(
        navigationBarItemColors = NavigationBarItemDefaults.colors(
            selectedIconColor = LyricaHello,
            selectedTextColor = LyricaHello,
            indicatorColor = Color.Transparent,
            unselectedIconColor = LyricaMuted,
            unselectedTextColor = LyricaMuted,
        ),
        navigationRailItemColors = NavigationRailItemDefaults.colors(
            selectedIconColor = LyricaHello,
            selectedTextColor = LyricaHello,
            indicatorColor = Color.Transparent,
            unselectedIconColor = LyricaMuted,
            unselectedTextColor = LyricaMuted,
        ),
        navigationDrawerItemColors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color.Transparent,
            selectedIconColor = LyricaHello,
            selectedTextColor = LyricaHello,
            unselectedIconColor = LyricaMuted,
            unselectedTextColor = LyricaMuted,
        ),
    )

    // Everything inside, including the scaffold, both sheets and the players, reads these locals;
    // CatalogNavigation is rebuilt on each recomposition from the same lambdas, and
    // LocalOnAuthRequired opens the same sheet as showSheet.
    CompositionLocalProvider(
        LocalPlaybackController provides container.playback,
        LocalPersonalizationController provides container.personalization,
        LocalDownloadRepository provides container.downloads,
        LocalCatalogNavigation provides CatalogNavigation(
            onOpenSong = navigateSong,
            onOpenArtist = navigateArtist,
        ),
        LocalIsSignedIn provides isAuthenticated,
        LocalOnAuthRequired provides { showSheet = true },
        LocalIsOnline provides isOnline,
    ) {
        // The scaffold picks a bar, rail or drawer from the window size; the items come from
        // TopDestination.entries in declaration order.
        NavigationSuiteScaffold(
            navigationSuiteItems = {
                TopDestination.entries.forEach { destination ->
                    item(
                        selected = selectedDestination == destination,
                        onClick = {
                            selectedDestination = destination
                            navController.navigate(destination.route) {
                                // Pops every entry above home before pushing the tab, so switching
                                // tabs does not grow the back stack and back from any tab returns
                                // to home.
                                popUpTo("home")
                                // Tapping the tab that is already on top does not push a
                                // duplicate.
                                launchSingleTop = true
                            }
                        },
                        icon = {
                            when (destination) {
                                // Every TopDestination needs a branch here to get an icon; the
                                // events tab uses a material vector, the others use drawable
                                // resources, and all are 20dp.
                                TopDestination.HOME -> Icon(
                                    painter = painterResource(R.drawable.ic_home_lyrica),
                                    contentDescription = destination.label,
                                    modifier = Modifier.size(20.dp),
                                )
                                TopDestination.STATIONS -> Icon(
                                    painter = painterResource(R.drawable.ic_radio_lyrica),
                                    contentDescription = destination.label,
                                    modifier = Modifier.size(20.dp),
                                )
                                TopDestination.EVENTS -> Icon(
                                    imageVector = Icons.Filled.CalendarToday,
                                    contentDescription = destination.label,
                                    modifier = Modifier.size(20.dp),
                                )
                                TopDestination.DOWNLOADS -> Icon(
                                    painter = painterResource(R.drawable.ic_download_lyrica),
                                    contentDescription = destination.label,
                                    modifier = Modifier.size(20.dp),
                                )
                            }
                        },
                        label = { Text(destination.label) },
                        colors = suiteColors,
                    )
                }
            },
        ) {
            // The NavHost and the MiniPlayer are stacked, and the MiniPlayer is drawn second, so
            // it sits over the bottom of the current screen.
            Box(Modifier) {
                // Routes are plain strings; "home" is both the start destination and the popUpTo
                // target used by the tabs.
                NavHost(navController = navController, startDestination = "home") {
                    composable("home") {
                        // Full name from the non-blank name parts, falling back to the username.
                        val greetingName = currentUser?.let { user ->
                            val fullName = listOfNotNull(
                                user.firstName?.takeIf { it.isNotBlank() },
                                user.lastName?.takeIf { it.isNotBlank() },
                            ).joinToString(" ").trim()
                            // If both name parts are null or blank, the full name is empty and the
                            // username is used; if that is also blank, no display name is passed.
                            // For example, first "Ana" and last " " gives "Ana".
                            fullName.ifBlank { user.username?.takeIf { it.isNotBlank() } }
                        }
                        // The home entry leaves composition when another route is on top, so this
                        // refresh runs again each time home is shown.
                        LaunchedEffect(Unit) {
                            eventsModel.refreshHome()
                        }
                        // The refresh callback reloads both the home model and the events model,
                        // matching the two sources the screen shows.
                        HomeScreen(
                            state = homeState,
                            recommendations = recommendationState,
                            stations = stationsState,
                            events = eventsState,
                            signedIn = isAuthenticated,
                            profileImageUrl = currentUser?.imageUrl,
                            displayName = greetingName,
                            catalogMode = catalogMode,
                            onCatalogModeChange = { mode -> model.setCatalogMode(mode) },
                            refresh = {
                                model.refreshHome()
                                eventsModel.refreshHome()
                            },
                            openSong = navigateSong,
                            openArtist = navigateArtist,
                            openStation = navigateStation,
                            openEvent = navigateEvent,
                            openEvents = navigateEvents,
                            openProfile = { showSheet = true },
                            onSearchNavigate = { navController.navigate("search") },
                            onSearchQuery = model::updateSearchQuery,
                        )
                    }
                    composable("stations") {
                        // onPlayAll opens the same detail route as onOpenStation, using the
                        // station's slug.
                        StationsScreen(
                            repository = container.stationsRepository,
                            activeSource = catalogMode,
                            onOpenStation = navigateStation,
                            onPlayAll = { station ->
                                navigateStation(station.slug)
                            },
                        )
                    }
                    composable("events") {
                        EventsScreen(
                            repository = container.eventsRepository,
                            onOpenEvent = navigateEvent,
                        )
                    }
                    composable("downloads") {
                        // Back pops the stack; because tab clicks pop up to home first, this
                        // normally returns to home.
                        DownloadsScreen(
                            repository = container.downloads,
                            controller = container.playback,
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // Not a tab; it is reached from home's search callback and shares the search
                    // query state with it.
                    composable("search") {
                        SearchScreen(
                            state = searchState,
                            home = homeState,
                            catalogMode = catalogMode,
                            onQueryChange = model::updateSearchQuery,
                            onSearch = model::submitSearch,
                            onOpenSong = navigateSong,
                            onOpenArtist = navigateArtist,
                            onOpenGenre = navigateGenre,
                            onCatalogModeChange = model::setCatalogMode,
                        )
                    }
                    // Every detail route takes one string argument that arrives decoded; a missing
                    // argument becomes an empty slug that is passed through as it is. Sign-in
                    // state is passed here explicitly as well as through the locals, with the same
                    // values.
                    composable(
                        route = "song/{slug}",
                        arguments = listOf(navArgument("slug") { type = NavType.StringType }),
                    ) { entry ->
                        SongDetailScreen(
                            slug = entry.arguments?.getString("slug").orEmpty(),
                            repository = container.catalogRepository,
                            config = container.config,
                            network = container.network,
                            downloads = container.downloads,
                            openSong = navigateSong,
                            openArtist = navigateArtist,
                            openGenre = navigateGenre,
                            onBack = { navController.popBackStack() },
                            signedIn = isAuthenticated,
                            onAuthRequired = { showSheet = true },
                        )
                    }
                    // The artist screen gets no back callback, unlike the other detail screens.
                    composable(
                        route = "artist/{slug}",
                        arguments = listOf(navArgument("slug") { type = NavType.StringType }),
                    ) { entry ->
                        ArtistDetailScreen(
                            slug = entry.arguments?.getString("slug").orEmpty(),
                            repository = container.catalogRepository,
                            openSong = navigateSong,
                        )
                    }
                    // The genre name comes from the screen's tags and is encoded like the slugs,
                    // so names with spaces or slashes still fit one path segment.
                    composable(
                        route = "genre/{name}",
                        arguments = listOf(navArgument("name") { type = NavType.StringType }),
                    ) { entry ->
                        GenreScreen(
                            name = entry.arguments?.getString("name").orEmpty(),
                            repository = container.catalogRepository,
                            openSong = navigateSong,
                            onBack = { navController.popBackStack() },
                        )
                    }
                    composable(
                        route = "station/{slug}",
                        arguments = listOf(navArgument("slug") { type = NavType.StringType }),
                    ) { entry ->
                        StationDetailScreen(
                            slug = entry.arguments?.getString("slug").orEmpty(),
                            repository = container.stationsRepository,
                            playbackController = container.playback,
                            onOpenSong = navigateSong,
                            onBack = { navController.popBackStack() },
                            onRequestAuth = { showSheet = true },
                            isAuthenticated = isAuthenticated,
                        )
                    }
                    // Opened from home and the events tab through navigateEvent.
                    composable(
                        route = "event/{slug}",
                        arguments = listOf(navArgument("slug") { type = NavType.StringType }),
                    ) { entry ->
                        EventDetailScreen(
                            slug = entry.arguments?.getString("slug").orEmpty(),
                            repository = container.eventsRepository,
                            onBack = { navController.popBackStack() },
                        )
                    }
                    composable("profile") {
                        // onNavigate passes the route through unchanged, so it must match a route
                        // declared in this NavHost, or navigate throws.
                        ProfileScreen(
                            repository = container.profileRepository,
                            onOpenSong = navigateSong,
                            onSignOut = {
                                coroutineScope.launch {
                                    // The sign-out is launched and the profile entry is popped
                                    // right away, without waiting for signOut to finish.
                                    profileSignOut(container)
                                }
                                navController.popBackStack()
                            },
                            onNavigate = { route -> navController.navigate(route) },
                            user = currentUser,
                        )
                    }
                    // In this file, the profile sub-routes below are reached only through the
                    // onNavigate callbacks of the sheet and the profile screen.
                    composable("likes") {
                        LikesScreenWrapper(
                            repository = container.profileRepository,
                            onOpenSong = navigateSong,
                        )
                    }
                    composable("saves") {
                        SavesScreenWrapper(
                            repository = container.profileRepository,
                            onOpenSong = navigateSong,
                        )
                    }
                    composable("playlists") {
                        PlaylistsScreenWrapper(
                            repository = container.profileRepository,
                        )
                    }
                    composable("following") {
                        FollowingScreenWrapper()
                    }
                    composable("history") {
                        HistoryScreenWrapper(
                            playbackController = container.playback,
                        )
                    }
                }
                // Aligned to the bottom of the Box and drawn over whichever route is showing.
                MiniPlayer(
                    controller = container.playback,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
        // Opened by the profile button, LocalOnAuthRequired and the detail screens' auth
        // callbacks; navigating from it closes it first, and dismissing it resets the flag.
        if (showSheet) {
            AuthenticationSheet(
                auth = container.authSession,
                profileRepository = container.profileRepository,
                onNavigate = { route ->
                    showSheet = false
                    when (route) {
                        "playlists" -> navController.navigate("playlists")
                        "profile" -> navController.navigate("profile")
                        "likes" -> navController.navigate("likes")
                        "saves" -> navController.navigate("saves")
                        "following" -> navController.navigate("following")
                        "history" -> navController.navigate("history")
                        else -> navController.navigate(route)
                    }
                },
                dismiss = { showSheet = false },
            )
        }
        // Driven by playback state rather than showSheet, so both sheets can be shown at once;
        // this one is hidden only through dismiss, which calls requestAuthentication(false).
        if (playbackState.showAuthentication) {
            AuthenticationSheet(
                auth = container.authSession,
                profileRepository = container.profileRepository,
                onNavigate = { route -> navController.navigate(route) },
                dismiss = { container.playback.requestAuthentication(false) },
            )
        }
        // Composed unconditionally, outside the scaffold, with the current user and sign-in flag.
        RequireNameDialog(
            auth = container.authSession,
            config = container.config,
            network = container.network,
            isSignedIn = isAuthenticated,
            user = currentUser,
        )
        // Composed after the scaffold, so it is drawn above the navigation suite and the mini
        // player.
        ExpandedPlayer(
            controller = container.playback,
            repository = container.catalogRepository,
            isAuthenticated = currentUser != null,
        )
        // Stays in composition for as long as LyricaApp does and shares the single playback
        // controller.
        YouTubeEngineHost(
            controller = container.playback,
        )
        // Runs on first composition and on every sign-in, sign-out or account switch, passing null
        // once signed out.
        LaunchedEffect(currentUser?.id) {
            container.personalization.updateAuthenticatedUser(currentUser?.id, container.playback)
        }
    }
}

/**
 * The flow is cold, so each collector registers its own callback, which is removed when that
 * collection stops; distinctUntilChanged drops repeated readings such as two trues in a row.
 */
@Composable
private fun rememberNetworkConnectivity(): Flow<Boolean> {
    val context = LocalContext.current
    // The non-null assertion throws if the service cannot be obtained.
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    // Remembered without keys, so the flow and the manager it captured are created once per
    // composition of this call site.
    return remember {
        callbackFlow {
            // The networks with internet now: losing one (Wi-Fi) leaves the app online while
            // another (mobile data) remains.
            val online = mutableSetOf<Network>()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities,
                ) {
                    val hasInternet =
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // If a network loses its internet capability it leaves the set. For example,
                    // with Wi-Fi and mobile both in the set, Wi-Fi losing internet leaves the set
                    // holding mobile, so true is sent.
                    if (hasInternet) online += network else online -= network
                    trySend(online.isNotEmpty())
                }

                override fun onLost(network: Network) {
                    online -= network
                    trySend(online.isNotEmpty())
                }

                override fun onAvailable(network: Network) {
                    online += network
                    // Sends true directly, since the set now holds at least this network.
                    trySend(true)
                }
            }
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Registered before the active network is read, so a change between the two steps
            // still reaches the callback. The callback is also told about networks that already
            // match, which fills the set.
            connectivityManager.registerNetworkCallback(request, callback)
            val activeNetwork = connectivityManager.activeNetwork
            val caps = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
            // The first reading comes from the active network alone; no active network, or one
            // without the internet capability, sends false.
            trySend(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            // Keeps the producer running until collection is cancelled, then unregisters the
            // callback.
            awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
        }.distinctUntilChanged()
    }
}

/** Ends the shared auth session; the session effect in LyricaApp then clears personalization. */
internal suspend fun profileSignOut(container: AppContainer) {
    // Suspends until the session finishes signing out; after that, the user flow's change restarts
    // the effects keyed on the user id.
    container.authSession.signOut()
}
