// Stand-in for the host platform's action system: the actions registered in plugin.xml, run with a data context.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.project.Project

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class Presentation

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val place: String, val presentation: Presentation, val dataContext: DataContext) {
  val project: Project? get() = dataContext.getData("project") as? Project

  companion object {
    fun createFromDataContext(place: String, presentation: Presentation, dataContext: DataContext) =
      AnActionEvent(place, presentation, dataContext)
  }
}

class ActionManager private constructor() {
  private val actions = PluginManagerCore.extensions("action").associate { it["id"]!! to it["class"]!! }

  /**
   * Creates a new action on each call, where IntelliJ's ActionManager returns one registered
   * instance per id.
   */
  fun getAction(id: String): AnAction? =
    actions[id]?.let { Class.forName(it).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as AnAction }

  companion object {
    private val manager by lazy { ActionManager() }
    fun getInstance(): ActionManager = manager
  }
}
