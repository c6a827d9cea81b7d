// Stand-in for the host platform's application: the application-level service container and the event thread.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor
import javax.swing.SwingUtilities

class ModalityState private constructor() {
  companion object {
    private val NON_MODAL = ModalityState()
    fun nonModal() = NON_MODAL
  }
}

class Application : ComponentManager("applicationService") {
  /**
   * Ignores the modality state, which IntelliJ's invokeLater honours.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState = ModalityState.nonModal()) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
  private val application = Application()
  fun getApplication(): Application = application
}

private val edt = Executor { SwingUtilities.invokeLater(it) }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edt
