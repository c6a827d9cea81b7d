// Stand-in for the host platform's message bus: listeners subscribed by topic.
package com.intellij.util.messages

import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val name: String)

class MessageBus {
  private val listeners = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBus = this

  fun <L : Any> subscribe(topic: Topic<L>, listener: L) {
    listeners.add(topic to listener)
  }

  @Suppress("UNCHECKED_CAST")
  fun <L> listeners(topic: Topic<L>): List<L> = listeners.filter { it.first == topic }.map { it.second as L }
}
