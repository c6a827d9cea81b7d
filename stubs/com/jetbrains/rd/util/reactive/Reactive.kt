// Stand-in for the rd library's reactive property and set.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

class Property<T>(initial: T) {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()
  @Volatile var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      handlers.forEach { it(newValue) }
    }

  /** Calls [handler] with the current value, then with each new one while [lifetime] lives. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    handler(value)
  }
}

fun Property<Boolean>.whenFalse(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (!it) action() }

class ViewableSet<T>(private val set: MutableSet<T> = CopyOnWriteArraySet()) : Set<T> by set {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun add(element: T) = set.add(element).also { if (it) handlers.forEach { handler -> handler(element) } }
  fun remove(element: T) = set.remove(element).also { if (it) handlers.forEach { handler -> handler(element) } }

  /** Calls [handler] with each element added or removed while [lifetime] lives. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}
