// Stand-in for the rd library's lifetimes: actions run when a lifetime terminates.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime {
  private val actions = CopyOnWriteArrayList<() -> Unit>()
  @Volatile var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions.add(action) else action()
  }

  protected fun terminateLifetime() {
    if (!isAlive) return
    isAlive = false
    actions.reversed().forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateLifetime()
}
