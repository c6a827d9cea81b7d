// Stand-in for the backend's listener of shared permission changes.
package com.jetbrains.rdserver.permissions

interface SharedPermissionManagerListener {
  fun permissionsChanged()
}
