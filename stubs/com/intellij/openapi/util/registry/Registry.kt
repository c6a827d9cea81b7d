// Stand-in for the host platform's registry: the registryKey defaults of plugin.xml, overridden by a system property of the same name.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginManagerCore

object Registry {
  fun `is`(key: String): Boolean = (System.getProperty(key)
    ?: PluginManagerCore.extensions("registryKey").single { it["key"] == key }["defaultValue"]).toBoolean()
}
