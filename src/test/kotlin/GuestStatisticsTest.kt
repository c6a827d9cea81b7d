/*
 * Tests guest reporting end to end: a project listens on a free port, raw TCP sockets act as
 * guests, and a local lobby records what is reported. A third test checks how many times
 * runWithRetry tries.
 */
import com.intellij.cwm.plugin.internal.RdServerOnProjectOpen
import com.intellij.cwm.plugin.licensing.LicenseSource
import com.intellij.cwm.plugin.licensing.runWithRetry
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.statistics.CwmGuestsConnectionStatisticsManager
import com.intellij.cwm.plugin.statistics.CwmSessionStatisticsManager
import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import kotlinx.coroutines.runBlocking
import lobby.LobbyServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.Socket
import java.net.URL

class GuestStatisticsTest {
  /**
   * The usage log is the set of records from the lifecycle usages collector's logger.
   */
  private fun usageLog() = logged.filter { it.loggerName == CodeWithMeLifecycleUsagesCollector::class.java.name }

  @Test
  fun `a guest that connects and leaves is reported to the usage log, the lobby and the session statistics`() {
    val lobby = LobbyServer()
    // The lobby URL is set first, so createJoinLink makes its session on this lobby.
    service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(lobby.url))
    val port = freePort()
    val project = openProject(RdServerOnProjectOpen.listenOnProjectOpenPortProperty to "$port")
    // Making a session gives the lobby client a session id, so the guest's events can be reported.
    LicenseSource.getInstance(project).createJoinLink().get()
    Socket("127.0.0.1", port).use {
      // The hello line is a name, a tab, then an address; the asserts below expect these as the
      // moniker and the subject.
      it.getOutputStream().write("alice\talice@example.org\n".toByteArray())
      // Waits while the socket is still open: one report (the connect) and one counted guest.
      waitUntil { lobby.reports.size == 1 && project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount() == 1 }
    }
    waitUntil { lobby.reports.size == 2 && usageLog().size == 2 }
    assertEquals(listOf("connected", "disconnected"), lobby.reports.map { it["event"] })
    // The second report is the disconnect, and it repeats the transport, moniker and subject.
    assertEquals(listOf("DirectTcp", "alice", "alice@example.org"), listOf("transport", "moniker", "subject").map { lobby.reports[1][it] })
    assertTrue(lobby.reports[1].getValue("durationMs").toLong() >= 0)
    waitUntil { project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount() == 0 }
    lobby.stop()
  }

  @Test
  fun `without a session id the guest disconnect is not reported`() {
    val port = freePort()
    val project = openProject(RdServerOnProjectOpen.listenOnProjectOpenPortProperty to "$port")
    // No join link is made here, so there is no session id; the guest connects and leaves at once.
    Socket("127.0.0.1", port).use { it.getOutputStream().write("bob\n".toByteArray()) }
    // Waits for three errors from CwmGuestsConnectionStatisticsManager, then pauses so any late
    // usage record would have arrived.
    waitUntil { errorsFrom(CwmGuestsConnectionStatisticsManager::class.java).size == 3 }
    Thread.sleep(300)
    assertTrue(usageLog().isEmpty())
    // The count stays at 1, so the disconnect was not counted either.
    assertEquals(1, project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount())
  }

  @Test
  fun `retrying gives up after the attempts it is given`() {
    var calls = 0
    // With 3 attempts, two failures are caught and the third call's exception propagates, so calls
    // reaches 3.
    assertThrows<IOException> { runBlocking { LicenseSource.runWithRetry(0.01, 3) { calls++; throw IOException() } } }
    assertEquals(3, calls)
    // calls starts at 3: the first attempt makes it 4 and throws, the second makes it 5 and
    // returns "done".
    assertEquals("done", runBlocking { LicenseSource.runWithRetry(0.01, 3) { if (++calls < 5) throw IOException() else "done" } })
  }
}
