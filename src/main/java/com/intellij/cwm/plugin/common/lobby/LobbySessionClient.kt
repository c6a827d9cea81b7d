/*
 * Reports the guests who join and leave one lobby session as URL-encoded form POSTs, and parses
 * the lobby's form-encoded reply. The instance methods add the sessions/<sessionId>/ prefix and
 * hand off to the companion's post, which shares one HttpClient across all instances.
 */
package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.m.V
import com.jetbrains.codeWithMe.m.Y
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Reports the guests of one lobby session to the lobby. */
class LobbySessionClient(private val lobbyUrl: String, val sessionId: String) {
  fun reportClientConnected(transport: Y, installId: String, moniker: String?, subject: String?) {
    // A null moniker or subject is left out of the body by post.
    post("sessions/$sessionId/connected", "transport" to transport.name, "installId" to installId, "moniker" to moniker, "subject" to subject)
  }

  fun reportClientDisconnected(transport: Y, durationMs: Long, reason: String, installId: String, moniker: String?, subject: String?) {
    // The duration is sent as a decimal string of milliseconds.
    post("sessions/$sessionId/disconnected", "transport" to transport.name, "durationMs" to durationMs.toString(), "reason" to reason,
         "installId" to installId, "moniker" to moniker, "subject" to subject)
  }

  companion object {
    private val http = HttpClient.newHttpClient()

    /** Posts the form to the lobby and returns the form it answers with. */
    fun post(lobbyUrl: String, path: String, vararg fields: Pair<String, String?>): Map<String, String> {
      // Fields with null values are dropped, and only values are encoded, e.g. ("a" to "x y", "b"
      // to null) gives a=x+y.
      val body = fields.filter { it.second != null }.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, Charsets.UTF_8) }
      val request = HttpRequest.newBuilder(URI.create(lobbyUrl.trimEnd('/') + "/" + path))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build()
      val response = http.send(request, HttpResponse.BodyHandlers.ofString())
      // Any status outside 200..299 becomes an IOException that carries the response body.
      if (response.statusCode() !in 200..299) throw IOException("lobby answered ${response.statusCode()}: ${response.body()}")
      // Parts without '=' are skipped, only the first '=' splits a part ("link=a=b" gives link to
      // "a=b"), and a repeated name keeps its last value.
      return response.body().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
    }
  }

  private fun post(path: String, vararg fields: Pair<String, String?>) = post(lobbyUrl, path, *fields)
}

/** The name the lobby shows for a guest. */
fun clientMoniker(user: V): String = user.name
