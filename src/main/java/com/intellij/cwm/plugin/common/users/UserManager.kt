package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableSet

/** The users of the project's session: whether it runs, its guests and those who follow the host. */
class UserManager {
  val sessionEnabled = Property(false)
  val users = ViewableSet<RdUserModel>()
  val followers = ViewableSet<ClientId>()

  companion object {
    fun getInstance(project: Project): UserManager = project.service()
  }
}

fun RdUserModel.getClientId() = ClientId(userId.clientIdValue)
