// Stand-in for the iTunes Search API (not reachable here) that AlbumArtFetcher asks for covers: on 127.0.0.1,
// /search?term=... matches the words of the term against the words of title and artist of each entry of a
// catalog file (stubs/data/catalog.tsv: title<TAB>artist<TAB>cover file beside it) and answers
// {"results":[{"artworkUrl100": ...}]} for the entry with most words matched, or an empty "results" when none
// matches; /art/<size>/<file> serves that entry's cover placeholder. AlbumArtFetcher uses it when the system
// property "proximit.musicSearchUrl" is the URL that start() returns. Command line: MusicSearchServer [catalog] [port].
package com.alsavo.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder

class MusicSearchServer(private val catalog: File = File("stubs/data/catalog.tsv")) {
    private class Entry(val words: Set<String>, val cover: String)

    private val entries = catalog.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
        val (title, artist, cover) = line.split('\t')
        Entry(words("$title $artist"), cover)
    }
    private var server: HttpServer? = null

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the URL of the search. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val base = "http://127.0.0.1:${s.address.port}"
        s.createContext("/search") { ex ->
            val term = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
                .firstOrNull { it[0] == "term" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
            val wanted = words(term.orEmpty())
            // Ties go to the first entry of the catalog.
            val best = entries.map { it to (it.words intersect wanted).size }
                .filter { it.second > 0 }.maxByOrNull { it.second }?.first
            val results = JsonArray()
            // The app turns "100x100bb" into "300x300bb"; both sizes serve the same placeholder.
            if (best != null) results.add(JsonObject().apply { addProperty("artworkUrl100", "$base/art/100x100bb/${best.cover}") })
            ex.reply(200, "application/json", JsonObject().apply { add("results", results) }.toString().toByteArray())
        }
        s.createContext("/art/") { ex ->
            val file = File(catalog.absoluteFile.parentFile, ex.requestURI.path.substringAfterLast('/'))
            if (file.isFile) ex.reply(200, URLConnection.guessContentTypeFromName(file.name), file.readBytes())
            else ex.reply(404, "text/plain", ByteArray(0))
        }
        s.start()
        server = s
        return "$base/search"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

        @JvmStatic
        fun main(args: Array<String>) {
            val catalog = args.getOrNull(0)?.let(::File) ?: File("stubs/data/catalog.tsv")
            println(MusicSearchServer(catalog).start(args.getOrNull(1)?.toInt() ?: 0))
        }
    }
}
