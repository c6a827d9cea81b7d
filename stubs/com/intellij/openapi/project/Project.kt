// Stand-in for the host platform's project: a service container with a message bus that the host opens and closes.
package com.intellij.openapi.project

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

class Project(val basePath: Path) : ComponentManager("projectService") {
  val name: String = basePath.fileName.toString()
  val messageBus = MessageBus()
  internal val lifetimeDefinition = LifetimeDefinition()

  override fun dispose() {
    super.dispose()
    lifetimeDefinition.terminate()
  }

  companion object {
    /** Opens the project as the host does: the local session, the preloaded services, then the startup activities. */
    fun open(basePath: Path): Project {
      val project = Project(basePath)
      ClientSessionsManager.openProjectSession(project, ClientId.localId, ClientKind.LOCAL)
      project.preloadServices()
      for (activity in PluginManagerCore.extensions("postStartupActivity")) {
        val constructor = Class.forName(activity["implementation"]).getDeclaredConstructor().apply { isAccessible = true }
        runBlocking { (constructor.newInstance() as ProjectActivity).execute(project) }
      }
      return project
    }
  }
}
