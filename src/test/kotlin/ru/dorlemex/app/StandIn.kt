package ru.dorlemex.app

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the backend stand-in (stubs/server.py) on a free port of 127.0.0.1 and points the app's API
 * base setting at it; the key store the app's encrypted prefs need is installed alongside.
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
        System.setProperty("flowfood.test.api.base", base)
        return base
    }
}
