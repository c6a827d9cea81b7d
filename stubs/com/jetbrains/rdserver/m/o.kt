// Stand-in for the remote-development backend's connection manager: accepts guests over TCP on this machine.
// A guest sends one line, its name and optionally a tab and its account subject; closing the socket leaves.
package com.jetbrains.rdserver.m

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.m.V
import com.jetbrains.rd.platform.codeWithMe.u.F
import com.jetbrains.rd.platform.codeWithMe.u.K.K.z
import com.jetbrains.rd.platform.codeWithMe.u.K.N
import com.jetbrains.rd.platform.codeWithMe.u.r
import com.jetbrains.rd.platform.codeWithMe.u.u.t
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class o(private val onConnected: (ClientId, V) -> Unit, private val onDisconnected: (ClientId) -> Unit) {
  class Connection(private val wire: r) {
    fun u() = Protocol(wire)
  }
  class Protocol(private val wire: r) {
    fun u() = wire
  }
  class InstallInfo(private val installId: String) {
    fun z() = installId
  }
  inner class Clients {
    fun u(clientId: ClientId) = connections.getValue(clientId)
  }

  private val connections = ConcurrentHashMap<ClientId, Connection>()
  private val guestNumber = AtomicInteger()
  @Volatile private var server: ServerSocket? = null

  fun u() = Clients()
  fun u(info: z) = InstallInfo(info.installId)

  fun listen(address: InetAddress, port: Int) {
    val socket = ServerSocket(port, 50, address)
    server = socket
    thread(isDaemon = true, name = "guest listener $port") {
      while (!socket.isClosed) {
        val guest = try { socket.accept() } catch (e: IOException) { break }
        thread(isDaemon = true) { serve(guest) }
      }
    }
  }

  fun stop() = server?.close()

  private fun serve(socket: Socket) = socket.use {
    val reader = socket.getInputStream().bufferedReader()
    val hello = reader.readLine() ?: return
    val user = V(hello.substringBefore('\t'), hello.substringAfter('\t', "").ifEmpty { null })
    val info = z(N.DirectTcp, user, Integer.toHexString(hello.hashCode()))
    val clientId = ClientId("Guest-" + guestNumber.incrementAndGet())
    connections[clientId] = Connection(t(info))
    onConnected(clientId, user)
    try {
      while (reader.readLine() != null) continue
    }
    catch (e: IOException) {
      info.value = F(e)
    }
    onDisconnected(clientId)
  }
}
