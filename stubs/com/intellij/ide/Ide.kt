// Stand-in for the host platform's browser launcher and stored properties.
package com.intellij.ide

import com.intellij.openapi.diagnostic.logger
import java.util.concurrent.ConcurrentHashMap

object BrowserUtil {
  /**
   * Only logs the URL, where IntelliJ's BrowserUtil opens a browser.
   */
  fun browse(url: String) = logger<BrowserUtil>().info("Opening in the browser: $url")
}

class PropertiesComponent private constructor() {
  private val values = ConcurrentHashMap<String, String>()
  fun getValue(key: String): String? = values[key]
  fun setValue(key: String, value: String) { values[key] = value }

  companion object {
    private val instance = PropertiesComponent()
    fun getInstance() = instance
  }
}
