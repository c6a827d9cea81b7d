// Stand-in for the host platform's link label and wrapper panel.
package com.intellij.ui.components.labels

import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel

class LinkLabel<T>(text: String, icon: Icon?, listener: (LinkLabel<T>, T?) -> Unit) : JLabel(text, icon, LEFT) {
  init {
    foreground = Color(0x2470B3)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = listener(this@LinkLabel, null)
    })
  }
}
