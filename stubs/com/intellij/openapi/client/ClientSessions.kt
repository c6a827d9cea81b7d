// Stand-in for the host platform's client sessions: the local session plus one for each connected guest,
// each a container of the client-session services of plugin.xml (client="guest").
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

enum class ClientKind { LOCAL, GUEST }

class ClientProjectSession(val project: Project, val clientId: ClientId, val kind: ClientKind) :
  ComponentManager("projectService", kind.name.lowercase())

object ClientSessionsManager {
  private val sessions = ConcurrentHashMap<Pair<Project, ClientId>, ClientProjectSession>()

  fun openProjectSession(project: Project, clientId: ClientId, kind: ClientKind) =
    ClientProjectSession(project, clientId, kind).also { sessions[project to clientId] = it }

  fun closeProjectSession(session: ClientProjectSession) {
    sessions.remove(session.project to session.clientId)
    session.dispose()
  }

  fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? = sessions[project to clientId]

  fun getProjectSessions(project: Project, kind: ClientKind) = sessions.values.filter { it.project == project && it.kind == kind }
}
