/*
 * Turns guests into project client sessions. guestConnected and guestDisconnected each post their
 * work to the application's event thread, so they run in the order they were posted. On connect, a
 * guest session is opened, the user and a follower entry are added, and the session's statistics
 * are told. On disconnect, those steps are undone and the session is closed last. Disposing stops
 * the connection manager and marks the session as disabled.
 */
package com.intellij.cwm.plugin.host

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.statistics.CwmGuestsConnectionStatisticsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.m.V
import com.jetbrains.codeWithMe.model.RdClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rdserver.m.o

/** The host side of the session: opens a client session for each guest that connects and closes it when it leaves. */
class HostService(private val project: Project) : Disposable {
  private val connectionManager = o(::guestConnected, ::guestDisconnected)

  fun connectionManager() = connectionManager

  private fun guestConnected(clientId: ClientId, user: V) = ApplicationManager.getApplication().invokeLater({
    val session = ClientSessionsManager.openProjectSession(project, clientId, ClientKind.GUEST)
    val userManager = UserManager.getInstance(project)
    // The user id is built from clientId.value, so getClientId on this model gives the same
    // ClientId back, and guestDisconnected relies on that to find the user.
    userManager.users.add(RdUserModel(RdClientId(clientId.value), user.name))
    // Throws if the session has no statistics service.
    session.getService(CwmGuestsConnectionStatisticsManager::class.java)!!.onGuestConnected()
    // a guest follows the host when it joins
    userManager.followers.add(clientId)
  })

  private fun guestDisconnected(clientId: ClientId) = ApplicationManager.getApplication().invokeLater({
    // Does nothing when no session exists for this id, for example after a second disconnect.
    val session = ClientSessionsManager.getProjectSession(project, clientId) ?: return@invokeLater
    session.getService(CwmGuestsConnectionStatisticsManager::class.java)!!.onGuestDisconnected()
    val userManager = UserManager.getInstance(project)
    userManager.followers.remove(clientId)
    userManager.users.filter { it.getClientId() == clientId }.forEach { userManager.users.remove(it) }
    // The session is closed only after its statistics service has been used.
    ClientSessionsManager.closeProjectSession(session)
  })

  /** The session ends with the project. */
  override fun dispose() {
    connectionManager.stop()
    // Popups subscribed to sessionEnabled see the session end.
    UserManager.getInstance(project).sessionEnabled.value = false
  }

  companion object {
    fun getInstance(project: Project): HostService = project.service()
  }
}
