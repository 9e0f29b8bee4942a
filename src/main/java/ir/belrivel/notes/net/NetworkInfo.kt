package ir.belrivel.notes.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** The device's default network, as read by the upload, polling and VPN-hint code. */
object NetworkInfo {
    private fun manager(ctx: Context): ConnectivityManager? =
        ctx.getSystemService(ConnectivityManager::class.java)

    private fun caps(ctx: Context): NetworkCapabilities? =
        manager(ctx)?.let { cm -> cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } }

    /** Any default network at all. */
    fun hasNetwork(ctx: Context): Boolean = manager(ctx)?.activeNetwork != null

    /** The default network offers internet. */
    fun isOnline(ctx: Context): Boolean =
        caps(ctx)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isVpnActive(ctx: Context): Boolean =
        caps(ctx)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

    /** "vpn", "wifi", "cellular", "ethernet", "other" or "none", for analytics. */
    fun transportType(ctx: Context): String {
        val c = caps(ctx) ?: return "none"
        return when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    fun onlineFlow(ctx: Context): Flow<Boolean> = watch(ctx, ::isOnline)

    fun vpnFlow(ctx: Context): Flow<Boolean> = watch(ctx, ::isVpnActive)

    /** [read] now and after each change of the default network. */
    private fun watch(ctx: Context, read: (Context) -> Boolean): Flow<Boolean> = callbackFlow {
        val cm = manager(ctx)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(read(ctx)) }
            override fun onLost(network: Network) { trySend(read(ctx)) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { trySend(read(ctx)) }
        }
        trySend(read(ctx))
        cm?.registerDefaultNetworkCallback(callback)
        awaitClose { cm?.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
