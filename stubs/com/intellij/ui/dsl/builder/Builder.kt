// Stand-in for the host platform's UI DSL: builds plain Swing panels, one grid row a row, cells left to right.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

interface Align {
  companion object {
    val FILL = object : Align {}
  }
}

enum class AlignX : Align { LEFT, FILL }

class DialogPanel : JPanel(GridBagLayout()) {
  fun withMinimumWidth(width: Int) = apply { minimumSize = Dimension(width, 0) }
}

class Panel(private val target: DialogPanel) {
  fun row(init: Row.() -> Unit) {
    val rowPanel = JPanel(GridBagLayout()).apply { isOpaque = false }
    Row(rowPanel).init()
    target.add(rowPanel, GridBagConstraints().apply { gridx = 0; fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

class Row(private val rowPanel: JPanel) {
  fun <T : JComponent> cell(component: T): Cell<T> {
    rowPanel.add(component, GridBagConstraints().apply { anchor = GridBagConstraints.WEST })
    return Cell(component, rowPanel)
  }

  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(action) })

  /**
   * Ignores maxLineLength, so the text is not wrapped at that width as IntelliJ's UI DSL does.
   */
  fun text(text: String, maxLineLength: Int): Cell<JLabel> = cell(JLabel("<html>$text</html>"))
}

class Cell<T : JComponent>(val component: T, private val rowPanel: JPanel) {
  private fun constrain(change: GridBagConstraints.() -> Unit) = apply {
    val layout = rowPanel.layout as GridBagLayout
    layout.setConstraints(component, layout.getConstraints(component).apply(change))
  }

  /**
   * Any value but AlignX.LEFT fills horizontally only; the vertical fill of Align.FILL is not
   * applied.
   */
  fun align(align: Align) = constrain {
    if (align != AlignX.LEFT) { fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 }
  }

  fun customize(gaps: UnscaledGaps) = constrain { insets = Insets(gaps.top, gaps.left, gaps.bottom, gaps.right) }

  fun applyToComponent(change: T.() -> Unit) = apply { component.change() }

  fun visibleIf(property: AtomicBooleanProperty) = apply {
    component.isVisible = property.get()
    property.afterChange { component.isVisible = it }
  }
}
