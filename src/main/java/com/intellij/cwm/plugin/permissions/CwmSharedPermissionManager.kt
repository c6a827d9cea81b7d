/*
 * Holds one permission level shared by every guest and notifies all registered listeners each time
 * it is set.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import java.util.concurrent.CopyOnWriteArrayList

enum class CwmPermissionModel { READ_ONLY, EDIT_FILES, FULL_ACCESS }

/** What guests may do: the permission chosen for all guests. */
class CwmSharedPermissionManager {
  /**
   * A copy-on-write list means a listener removed during a notification does not disturb that
   * iteration.
   */
  private val listeners = CopyOnWriteArrayList<SharedPermissionManagerListener>()
  var guestPermissions = CwmPermissionModel.READ_ONLY
    set(value) {
      // Listeners are notified even when the same value is set again.
      field = value
      listeners.forEach { it.permissionsChanged() }
    }

  /**
   * The session is not consulted, so every guest gets the same level.
   */
  fun getClientPermissionModel(session: ClientProjectSession) = guestPermissions

  fun addListener(lifetime: Lifetime, listener: SharedPermissionManagerListener) {
    listeners.add(listener)
    // The listener stays registered until its lifetime terminates.
    lifetime.onTermination { listeners.remove(listener) }
  }

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}

/**
 * For example, EDIT_FILES gives "edit_files".
 */
fun CwmPermissionModel.toStatisticsData() = name.lowercase()
