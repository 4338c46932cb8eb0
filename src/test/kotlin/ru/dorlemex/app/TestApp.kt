package ru.dorlemex.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/**
 * The host's application for Robolectric runs (robolectric.properties). Every test gets a new app, but lifecycle
 * keeps its AndroidViewModelFactory, and with it the first test's app, in a static field that only a process start
 * clears: dropping it gives each test's Client its own app. The stand-in and the test key store are set up here.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        StandIn.start()
    }
}
