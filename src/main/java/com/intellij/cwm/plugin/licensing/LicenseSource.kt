package com.intellij.cwm.plugin.licensing

import com.intellij.cwm.plugin.common.lobby.LobbySessionClient
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.host.HostService
import com.intellij.cwm.plugin.internal.RdServerOnProjectOpen
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.util.concurrent.CompletableFuture

/** The project's sharing session: listening for guests, or a session made on the lobby. */
class LicenseSource(private val project: Project) {
  @Volatile internal var joinLink: String? = null
  @Volatile private var state: LobbyLicenseState? = null

  /** Accepts guests on [port] of the interface set by the listen-interface property, loopback when unset. */
  fun listen(joinLink: String, port: Int) {
    val address = System.getProperty(RdServerOnProjectOpen.listenOnInterfaceProperty)?.let { InetAddress.getByName(it) }
    HostService.getInstance(project).connectionManager().listen(address ?: InetAddress.getLoopbackAddress(), port)
    this.joinLink = joinLink
    UserManager.getInstance(project).sessionEnabled.value = true
  }

  /** Makes a session on the configured lobby and completes with its join link. */
  fun createJoinLink(): CompletableFuture<String> = CompletableFuture.supplyAsync {
    val configuration = runBlocking { service<CodeWithMeSystemSettings>().currentConfig.first { it !is LobbyServerConfiguration.Loading } }
    val lobbyUrl = (configuration as? LobbyServerConfiguration.Public)?.url?.serverURL ?: error("No public lobby: $configuration")
    val session = LobbySessionClient.post(lobbyUrl, "sessions", "host" to project.name)
    state = LobbyLicenseState(LobbySessionClient(lobbyUrl, session.getValue("id")))
    joinLink = session.getValue("link")
    UserManager.getInstance(project).sessionEnabled.value = true
    joinLink
  }

  /** Starts a session for the popup. */
  fun prepareSession() = createJoinLink()

  fun sessionId(): String? = state?.sessionClient()?.sessionId

  fun licenseState(): Any? = state

  companion object {
    fun getInstance(project: Project): LicenseSource = project.service()
  }
}

/** The state of a session made on the lobby; it provides the lobby client of its session itself. */
class LobbyLicenseState(private val sessionClient: LobbySessionClient) {
  fun lobbyClientProvider(): LobbyLicenseState = this

  fun sessionClient(): LobbySessionClient = sessionClient
}

/** Runs [action], trying again after [delaySeconds] until it has failed [attempts] times. */
suspend fun <T> LicenseSource.Companion.runWithRetry(delaySeconds: Double, attempts: Int, action: suspend () -> T): T {
  repeat(attempts - 1) {
    try {
      return action()
    }
    catch (e: Exception) {
      delay((delaySeconds * 1000).toLong())
    }
  }
  return action()
}
