// Stand-in for the host platform's wrapper panel holding one component.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class Wrapper : JPanel(BorderLayout()) {
  fun setContent(content: JComponent) {
    removeAll()
    add(content)
    revalidate()
    repaint()
  }
}
