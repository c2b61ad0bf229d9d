/*
 * Stand-in for the update checker's version API: a local HTTP server that answers the version
 * list (Modrinth's JSON shape) from versions.json in the server folder, or from the host's
 * --versions argument (comma-separated release numbers).
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateApiServer(private val file: File, private val versions: String?) {
    private var http: HttpServer? = null

    /** Starts on a free loopback port; returns the URL the checker is pointed at. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/v2/project/placard/version") { exchange ->
            val body = (if (file.isFile) file.readText() else versions.orEmpty().split(',').filter { it.isNotBlank() }
                .joinToString(",", "[", "]") { """{"version_number":"${it.trim()}","version_type":"release"}""" }).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        http = server
        return "http://${server.address.hostString}:${server.address.port}/v2/project/placard/version"
    }

    fun stop() {
        http?.stop(0)
    }
}
