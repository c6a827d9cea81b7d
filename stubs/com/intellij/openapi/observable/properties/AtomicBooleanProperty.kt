// Stand-in for the host platform's observable boolean property.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

class AtomicBooleanProperty(initial: Boolean) {
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
  @Volatile private var value = initial

  fun get() = value

  fun set(newValue: Boolean) {
    if (value == newValue) return
    value = newValue
    listeners.forEach { it(newValue) }
  }

  fun afterChange(listener: (Boolean) -> Unit) {
    listeners.add(listener)
  }
}
