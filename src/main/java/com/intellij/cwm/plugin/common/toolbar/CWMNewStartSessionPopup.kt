/*
 * Builds a session popup in one undecorated JWindow. Subclasses supply the middle and bottom
 * panes, while the base class ties a user list and a session-enabled flag to the project's
 * UserManager. The init block copies sessionEnabled into a Swing-side property and installs a
 * renderer that asks getUserState for each row's text and icon. createContent fills the list and
 * keeps it in step with the users. show builds the window and ends the shared lifetime, and with
 * it every subscription, when the window closes.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Color
import java.awt.Component
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JWindow
import javax.swing.SwingUtilities

/** A user of the session, as the popup's user list shows it. */
class RdUserActionGroup(val user: RdUserModel)

/** The popup of a session: its title, the middle pane and the bottom pane, in one window. */
abstract class CWMNewStartSessionPopup(event: AnActionEvent) {
  protected val lifetime = LifetimeDefinition()
  /**
   * The event must carry a project, or the !! throws.
   */
  protected val userManager = UserManager.getInstance(event.project!!)
  protected val myUserList = JList(DefaultListModel<RdUserActionGroup>())
  /**
   * Starts from the current value; the subscription in init keeps it up to date after that.
   */
  protected val sessionEnabledProperty = AtomicBooleanProperty(userManager.sessionEnabled.value)
  private var window: JWindow? = null
  val isVisible: Boolean get() = window?.isVisible == true

  init {
    // Changes are posted to the Swing thread, so the property's listeners run there; the
    // subscription lasts until the lifetime ends.
    userManager.sessionEnabled.advise(lifetime) { SwingUtilities.invokeLater { sessionEnabledProperty.set(it) } }
    myUserList.cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
        // Only createContent adds elements, and it always adds RdUserActionGroup, so this cast
        // holds.
        val (text, icon) = getUserState(value as RdUserActionGroup)
        // The icon is set after super, which otherwise sets its own icon from the value.
        return super.getListCellRendererComponent(list, text, index, selected, focused).also { this.icon = icon }
      }
    }
  }

  open fun beforeShow(): Boolean = true
  protected abstract fun createMiddlePane(): JComponent
  protected abstract fun createBottomPane(): JComponent
  protected open fun getCompanyName(): String? = null

  protected open fun getUserState(action: RdUserActionGroup): Pair<String, Icon> = action.user.name to AllIcons.CodeWithMe.CwmPermissions

  protected fun Row.createRedButton(text: String, action: () -> Unit): Cell<JButton> =
    button(text) { action() }.applyToComponent {
      background = Color(0xE55765)
      foreground = Color.WHITE
    }

  /**
   * A label only when text is asked for and the separator has some; otherwise a plain line.
   */
  protected fun createSeparator(separator: ListSeparator, withText: Boolean): JComponent =
    if (withText && separator.text != null) JLabel(separator.text) else JSeparator()

  /** The popup's content: the company name when there is one, the middle pane, the bottom pane. */
  internal fun createContent(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    // The company label appears only when getCompanyName returns a value; the base class returns
    // null.
    getCompanyName()?.let { add(JLabel(it)) }
    add(createMiddlePane())
    add(createBottomPane())
    // Users already present are listed first, and the subscription below handles later changes.
    userManager.users.forEach { (myUserList.model as DefaultListModel).addElement(RdUserActionGroup(it)) }
    userManager.users.advise(lifetime) { user ->
      SwingUtilities.invokeLater {
        val model = myUserList.model as DefaultListModel
        val shown = model.elements().toList().find { it.user == user }
        // Each notification toggles the user by model equality: the row is removed when the user
        // is already listed and added otherwise.
        if (shown != null) model.removeElement(shown) else model.addElement(RdUserActionGroup(user))
      }
    }
  }

  /**
   * Re-packs the window to its content's preferred size, and does nothing before show has made the
   * window.
   */
  fun pack(width: Boolean, height: Boolean) {
    window?.pack()
  }

  /** Shows the popup in its own window; closing the window ends the popup's lifetime. */
  fun show() {
    // When beforeShow refuses, no window is made and isVisible stays false.
    if (!beforeShow()) return
    window = JWindow().apply {
      contentPane.add(createContent())
      addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) = lifetime.terminate()
      })
      pack()
      // A null reference centres the window on the screen.
      setLocationRelativeTo(null)
      isVisible = true
    }
  }
}
