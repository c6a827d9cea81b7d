/*
 * Opens the host's session popup from a toolbar action and builds the permission combo box. Mode
 * mirrors CwmPermissionModel entry for entry, and the conversion in both directions works by
 * ordinal, so the two enums must declare their entries in the same order.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.permissions.CwmPermissionModel
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import java.awt.Color
import javax.swing.Icon

/** The host's toolbar action: opens the session popup. */
class CWMHostPopupHandlerNewUI : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // With no project on the event, no popup is made.
    CWMHostPopupHandlerNewUI__createPopup__1(e, e.project ?: return).show()
  }

  companion object {
    val GREEN_BUTTON_BG = Color(0x5FB865)
    val GREEN_BUTTON_FG: Color = Color.WHITE

    enum class Mode(private val text: String, val icon: Icon) {
      READ_ONLY("Read-only", AllIcons.CodeWithMe.CwmPermissionView),
      EDIT_FILES("Edit files", AllIcons.CodeWithMe.CwmPermissionEdit),
      FULL_ACCESS("Full access", AllIcons.CodeWithMe.CwmPermissions);

      /**
       * The combo box shows this text for each mode.
       */
      override fun toString() = text
    }

    /**
     * By ordinal: READ_ONLY (0) gives Mode.READ_ONLY.
     */
    fun CwmPermissionModel.toMode() = Mode.entries[ordinal]

    /** The permissions guests get, chosen for all guests. */
    fun createPermissionsCombobox(event: AnActionEvent, project: Project): ComboBox<Any?> {
      val permissionManager = CwmSharedPermissionManager.getInstance(project)
      return ComboBox<Any?>(Mode.entries.toTypedArray()).apply {
        // The first selection comes from the current shared permission.
        selectedItem = permissionManager.guestPermissions.toMode()
        // Each selection writes the matching model back, which notifies the manager's listeners.
        addActionListener { permissionManager.guestPermissions = CwmPermissionModel.entries[(selectedItem as Mode).ordinal] }
      }
    }
  }
}
