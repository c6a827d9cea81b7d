/*
 * Looks up a session user by client id, reading the project's UserManager users on every call.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

class FollowMeManager(private val project: Project) {
  /**
   * first throws NoSuchElementException when no user has this id; when several do, the first in
   * set order is returned.
   */
  fun getUser(clientId: ClientId): RdUserModel = UserManager.getInstance(project).users.first { it.getClientId() == clientId }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
