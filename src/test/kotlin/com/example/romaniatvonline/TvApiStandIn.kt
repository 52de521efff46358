/*
 * Built on first access: launches a separate JVM running stubs/TvApiStub.java, waits until it is
 * up, then sets tv.api.url to its address.
 */
package com.example.romaniatvonline

import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

/** Runs the TV API stand-in from stubs/ on a free local port, points the app at it and keeps its request lines. */
object TvApiStandIn {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String

    init {
        val port = ServerSocket(0).use { it.localPort }
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(java, "stubs/TvApiStub.java", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
        val lines = process.inputStream.bufferedReader().lineSequence().iterator()
        // The server prints its address only after start(), so blocking on this first line waits
        // until it accepts connections; later lines are request lines.
        println(lines.next())
        thread(isDaemon = true) { lines.forEach { requests += it } }
        url = "http://localhost:$port/"
        System.setProperty("tv.api.url", url)
    }
}
