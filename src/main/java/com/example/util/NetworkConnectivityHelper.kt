/*
 * Tracks whether the device has internet access and exposes the result as a StateFlow. init runs
 * once, guarded by a volatile flag checked both before and inside a lock. It reads the current
 * status, then registers a callback for networks offering internet access. The callback rewrites
 * the flow as networks appear, disappear or change capabilities, and starts a cloud sync on the IO
 * scope when the status goes from offline to online. isOnline calls init first, so callers need
 * not initialize beforehand.
 */
package com.example.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Utility object to monitor and check network connectivity status in real-time.
 */
object NetworkConnectivityHelper {

    private const val TAG = "NetworkConnectivity"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later syncs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Reads true until init runs and sets a real value.
     */
    private val _isOnlineFlow = MutableStateFlow(true)
    
    /**
     * A hot StateFlow that represents the real-time internet connectivity status.
     */
    val isOnlineFlow: StateFlow<Boolean> = _isOnlineFlow.asStateFlow()

    /**
     * Volatile so the unlocked check in init sees the write made inside the lock.
     */
    @Volatile
    private var isInitialized = false
    private val startLock = Any()
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Initializes the network monitor. Calls after the first one do nothing.
     */
    fun init(context: Context) {
        if (isInitialized) return
        
        synchronized(startLock) {
            // Re-check inside the lock so two concurrent callers cannot both register a NetworkCallback.
            if (isInitialized) return
            // The application context is what the long-lived callback captures, rather than
            // whatever context the caller passed.
            val appContext = context.applicationContext
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager = cm
            
            // Set initial status
            val initialState = checkIsOnline(appContext)
            _isOnlineFlow.value = initialState
            
            // If there is no ConnectivityManager, no callback is registered and the flow keeps its
            // initial reading. init is still marked done, so it is not retried.
            cm?.let { manager ->
                try {
                    // Only networks that offer internet access are tracked.
                    val networkRequest = NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build()

                    manager.registerNetworkCallback(
                        networkRequest,
                        object : ConnectivityManager.NetworkCallback() {
                            override fun onAvailable(network: Network) {
                                // Read before the write so a sync starts only on a false-to-true
                                // change. If the initial reading was already true, the first
                                // onAvailable starts no sync.
                                val wasOffline = !_isOnlineFlow.value
                                _isOnlineFlow.value = true
                                SafeLog.i(TAG, "Network connection became AVAILABLE (Online).")

                                // Coming back online starts one catch-up sync with the cloud.
                                // Failures are caught and logged here, since nothing above the
                                // coroutine would report them.
                                if (wasOffline) {
                                    scope.launch {
                                        try {
                                            ComputeBillingManager.syncWithCloud(appContext)
                                        } catch (t: Throwable) {
                                            SafeLog.w(TAG, "The cloud catch-up after reconnecting did not finish", t)
                                        }
                                    }
                                }
                            }

                            // Re-queries the active network rather than writing false. If Wi-Fi is
                            // lost while cellular still has internet, the flow stays true.
                            override fun onLost(network: Network) {
                                val online = checkIsOnline(appContext)
                                _isOnlineFlow.value = online
                                SafeLog.w(TAG, "Network connection LOST. Current online status: $online")
                            }

                            override fun onCapabilitiesChanged(
                                network: Network,
                                networkCapabilities: NetworkCapabilities
                            ) {
                                // Requires VALIDATED as well as INTERNET, unlike onAvailable and
                                // checkIsOnline. Events from any tracked network overwrite the
                                // single flow value, so the most recent event decides it.
                                _isOnlineFlow.value = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            }
                        }
                    )
                } catch (e: Exception) {
                    // After a failure the flow keeps its initial reading and init still counts as
                    // done.
                    SafeLog.e(TAG, "Failed to register network callback: ${e.message}")
                }
            }
            // Set last, so the unlocked fast path only skips init once setup has finished.
            isInitialized = true
        }
    }

    /**
     * Returns the current online status, initializing the monitor first if needed.
     */
    fun isOnline(context: Context): Boolean {
        // Without this, a first call would return the flow's default true instead of a real
        // reading.
        init(context)
        return _isOnlineFlow.value
    }

    private fun checkIsOnline(context: Context): Boolean {
        return try {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val activeNetwork = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
            // The active network must offer internet access.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            // Any error while reading connectivity is reported as offline.
            false
        }
    }
}
