// Stand-in for the rd library's static registry and logger factory interface.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

interface ILoggerFactory

class Statics<T : Any> {
  private val stack = ArrayDeque<T>()
  fun push(value: T) = synchronized(stack) { stack.addLast(value) }

  companion object {
    private val all = ConcurrentHashMap<KClass<*>, Statics<*>>()
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(cls: KClass<T>): Statics<T> = all.getOrPut(cls) { Statics<T>() } as Statics<T>
  }
}
