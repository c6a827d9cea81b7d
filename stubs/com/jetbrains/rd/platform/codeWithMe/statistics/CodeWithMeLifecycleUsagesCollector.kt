// Stand-in for the usage log: logs each event it gets with its values.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.u.K.N

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    private val log = logger<CodeWithMeLifecycleUsagesCollector>()

    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guests: Int, permissions: String, transport: N, unattended: Boolean) =
      log.info("usage: guest connected session=$sessionId client=${clientId.value} guests=$guests permissions=$permissions transport=$transport unattended=$unattended")

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guests: Int, minutes: Int) =
      log.info("usage: guest disconnected session=$sessionId client=${clientId.value} guests=$guests minutes=$minutes")
  }
}
