package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import java.awt.datatransfer.StringSelection
import java.util.concurrent.CompletionStage

/** The project's licence service: which product codes are checked. */
class LicenseService {
  companion object {
    fun getPages(): List<String> = listOf(LicenseVerifier.getProductCode())
  }
}

object LicenseChecks {
  val sessionStarter = SessionStarter

  object SessionStarter {
    /** Starts a session only with a valid licence: [prepare] makes it, then the link is copied and [done] runs on the event thread. */
    fun start(project: Project, silent: Boolean, prepare: () -> CompletionStage<*>, done: () -> Unit) {
      if (!LicenseChecker.checkLicense()) {
        if (!silent) LicenseActions.perform(project)
        return
      }
      prepare().thenRun {
        LicenseSessions.copyLink(project)
        ApplicationManager.getApplication().invokeLater(done)
      }
    }
  }
}

object LicenseActions {
  /** Runs the licence action, as the licence notification does. */
  fun perform(project: Project) = LicenseVerifier.showNotification(null)
}

object LicenseSessions {
  /** Copies the join link of the running session. */
  fun copyLink(project: Project) {
    val joinLink = LicenseSource.getInstance(project).joinLink ?: return
    CopyPasteManager.getInstance().setContents(StringSelection(joinLink))
  }
}
