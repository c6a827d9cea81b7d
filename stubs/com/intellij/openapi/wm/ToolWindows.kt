// Stand-in for the host platform's tool windows of a project; showing one publishes toolWindowShown.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import java.util.concurrent.ConcurrentHashMap

interface ToolWindow {
  val id: String
  val contentManagerIfCreated: Any?
}

class ToolWindowImpl(override val id: String) : ToolWindowEx {
  override val decorator = InternalDecoratorImpl()
  override var contentManagerIfCreated: Any? = null
}

class ToolWindowManager(private val project: Project) {
  private val toolWindows = LinkedHashMap<String, ToolWindowImpl>()
  val toolWindowIds: Array<String> get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  fun registerToolWindow(id: String): ToolWindow = ToolWindowImpl(id).also { toolWindows[id] = it }

  /** Shows the tool window, creating its content first. */
  fun show(id: String) {
    val toolWindow = toolWindows.getValue(id)
    // Any non-null value marks the content as created; in IntelliJ this is the tool window's
    // ContentManager.
    if (toolWindow.contentManagerIfCreated == null) toolWindow.contentManagerIfCreated = toolWindow.decorator
    project.messageBus.listeners(ToolWindowManagerListener.TOPIC).forEach { it.toolWindowShown(toolWindow) }
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, ToolWindowManager>()
    fun getInstance(project: Project): ToolWindowManager = managers.getOrPut(project) { ToolWindowManager(project) }
  }
}
