/*
 * Starts the backend stand-in (stubs/backend) on a free loopback port for one test and points
 * AppConfig at it. Robolectric has no key store, so the encrypted vault opens plain preferences,
 * and the main dispatcher runs unconfined so the app's `withContext(Main)` steps finish in tests.
 * The signed-in user is cleared afterwards: its token belongs to the server that stopped.
 */
package com.example.standin

import android.content.Context
import com.example.util.AppConfig
import com.example.util.SecurePreferencesVault
import com.example.util.SessionAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.rules.ExternalResource
import standin.backend.BackendHandle

@OptIn(ExperimentalCoroutinesApi::class)
class StandInBackendRule : ExternalResource() {
    lateinit var backend: BackendHandle

    override fun before() {
        SecurePreferencesVault::class.java.getDeclaredField("storeOpener").apply { isAccessible = true }
            .set(null, { c: Context, name: String -> c.getSharedPreferences(name, Context.MODE_PRIVATE) })
        Dispatchers.setMain(UnconfinedTestDispatcher())
        backend = standin.backend.start()
        AppConfig.customApiUrl = backend.apiUrl
    }

    override fun after() {
        SessionAuthManager._currentUser.value = null
        AppConfig.customApiUrl = null
        backend.stop()
        Dispatchers.resetMain()
    }
}
