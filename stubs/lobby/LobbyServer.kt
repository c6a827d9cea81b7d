// Stand-in for the lobby server: a small HTTP server on this machine that makes sessions with a join link
// and records the client connected / disconnected reports it gets.
package lobby

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class LobbyServer(port: Int = 0, private val onReport: (String) -> Unit = {}) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"
  val sessions = CopyOnWriteArrayList<Map<String, String>>()
  val reports = CopyOnWriteArrayList<Map<String, String>>()

  init {
    server.createContext("/sessions") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  private fun handle(exchange: HttpExchange) {
    val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }
      .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
    val path = exchange.requestURI.path.trim('/').split("/")
    val answer = when {
      path.size == 1 -> {
        val id = UUID.randomUUID().toString()
        sessions.add(form + ("id" to id))
        "id=$id&link=" + URLEncoder.encode("$url/join/$id", Charsets.UTF_8)
      }
      path.size == 3 && sessions.any { it["id"] == path[1] } -> {
        val report = form + ("session" to path[1]) + ("event" to path[2])
        reports.add(report)
        onReport("lobby: ${path[2]} $form")
        ""
      }
      else -> null
    }
    val bytes = (answer ?: "no such session").toByteArray()
    exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  fun stop() = server.stop(0)
}
