/*
 * Starts the backend stand-in (stubs/backend) on a free loopback port for one test and points
 * AppConfig at it. Each test starts as a new install (FreshInstall). The main dispatcher runs
 * unconfined so the app's `withContext(Main)` steps finish in tests.
 * The signed-in user is cleared afterwards: its token belongs to the server that stopped.
 * The third-party settings (weather, mail, tiles, n8n, Gemini) point at the stand-in meanwhile.
 */
package com.example.standin

import com.example.testutil.FreshInstall
import com.example.util.AppConfig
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
        FreshInstall.reset()
        Dispatchers.setMain(UnconfinedTestDispatcher())
        backend = standin.backend.start()
        AppConfig.customApiUrl = backend.apiUrl
        backend.thirdPartySettings.forEach { (name, url) -> System.setProperty(name, url) }
    }

    override fun after() {
        SessionAuthManager._currentUser.value = null
        AppConfig.customApiUrl = null
        backend.thirdPartySettings.keys.forEach(System::clearProperty)
        backend.stop()
        Dispatchers.resetMain()
    }
}
