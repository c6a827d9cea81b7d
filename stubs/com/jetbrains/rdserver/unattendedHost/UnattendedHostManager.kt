// Stand-in for the backend's unattended host manager: this host has a user at it.
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostManager private constructor() {
  fun isUnattendedMode() = false

  companion object {
    private val instance = UnattendedHostManager()
    fun getInstance() = instance
  }
}
