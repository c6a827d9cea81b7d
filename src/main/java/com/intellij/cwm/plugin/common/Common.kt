package com.intellij.cwm.plugin.common

import com.intellij.openapi.application.ApplicationManager
import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeCommonBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

object CodeWithMeAvailabilityService {
  /** Sharing is available where the plug-in runs inside a host application. */
  val isAvailable: Boolean
    get() = ApplicationManager.getApplication() != null
}
