package ru.dorlemex.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the backend stand-in (stubs/server.py) on a free port of 127.0.0.1 and points the app's API
 * base setting at it; the key store the app's encrypted prefs need and the stand-in push-token provider
 * (stubs/StandInPushTokenProvider.kt) are installed alongside.
 */
object StandIn {
    val base: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
        val reader = process.inputStream.bufferedReader()
        val line = generateSequence { reader.readLine() }.first { "listening on" in it }
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        "http://" + line.substringAfter("listening on ").trim() + "/api/v1/"
    }

    fun start(): String {
        TestKeyStore.install()
        PushTokenProviders.current = StandInPushTokenProvider
        System.setProperty("flowfood.test.api.base", base)
        return base
    }
}

/**
 * The tests' application (src/test/resources/robolectric.properties): each test's app starts past the
 * onboarding pages (cache flag "onboarded"), as after a first start; PushAndLinksTest shows them again.
 * androidx keeps the first AndroidViewModelFactory, with its Application, in a static: dropped here, so
 * each test's Client gets that test's application (its prefs and files) rather than the first test's.
 * The stand-in is started and the API base pointed at it. It is reachable, so the default network has internet (Robolectric's reports none: the app
 * would start offline).
 */
class StandInApplication : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        StandIn.start()
        getSharedPreferences("customer_cache", MODE_PRIVATE).edit().putBoolean("onboarded", true).commit()
        val network = getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }
}
