// Stand-in for the app's update server (updates.example, not reachable here): on 127.0.0.1 it serves the
// version.json it is given (versionCode, versionName, url, notes). UpdateChecker reads it when the system
// property "proximit.updateUrl" is the URL that start() returns. Command line: UpdateServer <version.json> [port].
package com.alsavo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val json: String) {
    private var server: HttpServer? = null

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the URL of version.json. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/version.json") { it.reply(200, "application/json", json.toByteArray()) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/version.json"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            println(UpdateServer(File(args[0]).readText()).start(args.getOrNull(1)?.toInt() ?: 0))
        }
    }
}

internal fun HttpExchange.reply(code: Int, type: String, body: ByteArray) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(code, body.size.toLong())
    responseBody.use { it.write(body) }
}
