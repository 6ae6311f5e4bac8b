// Stand-in replacement of the Garsavan backend for local runs and tests: not the real server.
// Command-line entry point: starts StubBackend on 127.0.0.1 and runs until the process is stopped.
@file:JvmName("StubBackendMain")

package com.garsavan.stubs.backend

import java.io.File
import kotlin.system.exitProcess

private const val USAGE =
    "usage: StubBackendMain [--port N (0 = free port)] [--settings FILE] [--events FILE]\n" +
        "defaults: system properties garsavan.backend.port / .settings / .events, else 0, " +
        "${StubBackend.DEFAULT_SETTINGS_FILE}, ${StubBackend.DEFAULT_EVENTS_FILE}"

/** Starts the stand-in backend and blocks; Ctrl-C / SIGTERM stops it cleanly. */
fun main(args: Array<String>) {
    val options = mutableMapOf(
        "port" to System.getProperty("garsavan.backend.port", "0"),
        "settings" to System.getProperty("garsavan.backend.settings", StubBackend.DEFAULT_SETTINGS_FILE),
        "events" to System.getProperty("garsavan.backend.events", StubBackend.DEFAULT_EVENTS_FILE),
    )
    var i = 0
    while (i < args.size) {
        val name = args[i].removePrefix("--")
        if (name !in options || i + 1 >= args.size) {
            System.err.println(USAGE)
            exitProcess(2)
        }
        options[name] = args[i + 1]
        i += 2
    }
    val port = options.getValue("port").toIntOrNull() ?: run {
        System.err.println(USAGE)
        exitProcess(2)
    }
    val backend = StubBackend.fromFile(File(options.getValue("settings")), File(options.getValue("events")), port)
    backend.start()
    println("STUB_BACKEND_URL=${backend.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    Thread.currentThread().join()
}
