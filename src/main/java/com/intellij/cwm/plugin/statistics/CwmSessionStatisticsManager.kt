/*
 * Keeps a running guest count in an atomic integer and logs the new count on each connect and
 * disconnect.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.openapi.diagnostic.logger
import java.util.concurrent.atomic.AtomicInteger

/** Counts the guests of the project's session. */
class CwmSessionStatisticsManager {
  private val guests = AtomicInteger()

  fun guestConnected() = logger<CwmSessionStatisticsManager>().info("Guests in the session: ${guests.incrementAndGet()}")

  /**
   * A disconnect without a matching connect drives the count below zero.
   */
  fun guestDisconnected() = logger<CwmSessionStatisticsManager>().info("Guests in the session: ${guests.decrementAndGet()}")

  fun getCurrentGuestsCount() = guests.get()
}
