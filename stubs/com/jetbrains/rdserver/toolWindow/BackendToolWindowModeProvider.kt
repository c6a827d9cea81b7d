// Stand-in for the backend's tool window modes: the ids in unsupportedIds are tool windows guests can't follow.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import java.util.concurrent.CopyOnWriteArraySet

enum class BackendToolWindowMode(val isUnsupported: Boolean) { SUPPORTED(false), UNSUPPORTED(true) }

object BackendToolWindowModeProvider {
  val unsupportedIds: MutableSet<String> = CopyOnWriteArraySet()

  fun getBackendToolWindowMode(id: String, session: ClientProjectSession) =
    if (id in unsupportedIds) BackendToolWindowMode.UNSUPPORTED else BackendToolWindowMode.SUPPORTED
}
