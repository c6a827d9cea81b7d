// Stand-in for the host platform's plug-in manager: reads the plug-in's META-INF/plugin.xml.
package com.intellij.ide.plugins

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginManagerCore {
  private val elements: List<Element> by lazy {
    val stream = PluginManagerCore::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")!!
    val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getElementsByTagName("*")
    (0 until nodes.length).map { nodes.item(it) as Element }
  }

  /** Attributes of each element of the descriptor with that tag name. */
  fun extensions(tag: String): List<Map<String, String>> = elements.filter { it.tagName == tag }.map { element ->
    (0 until element.attributes.length).associate { element.attributes.item(it).nodeName to element.attributes.item(it).nodeValue }
  }

  fun isRunningFromSources(): Boolean = false
}
