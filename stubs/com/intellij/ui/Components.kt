// Stand-in for the host platform's small UI parts: client properties, the notification panel, the spinner icon.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

object ClientProperty {
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: JComponent, key: Key<T>): T? = component.getClientProperty(key) as T?
  fun <T> put(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)
  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

open class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  private val label = JLabel()
  private val closeButton = JButton("x")
  var text: String
    get() = label.text
    set(value) { label.text = value }

  init {
    this.background = background
    add(label, BorderLayout.CENTER)
  }

  fun setCloseAction(action: () -> Unit) {
    closeButton.addActionListener { action() }
    add(closeButton, BorderLayout.EAST)
  }

  /** Clicks the close button, as the user does. */
  fun close() = closeButton.doClick()
}

/**
 * A blank still icon, where IntelliJ's spins.
 */
class SpinningProgressIcon : Icon by ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
