package rw.lyrica.music.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.channels.ProducerScope

// Sends the current online state into the connectivity flow.
class ConnectivityCallback(private val producer: ProducerScope<Boolean>) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // trySend never blocks the callback; if the flow is closed the value is dropped.
        producer.trySend(true)
    }

    override fun onLost(network: Network) {
        producer.trySend(false)
    }

    /**
     * A connected network still reports offline when it lacks the internet capability.
     */
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        producer.trySend(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    }
}
