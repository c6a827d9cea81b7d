// Stand-in for the host platform's licence dialog action: logs the message and product code it was opened with.
package com.intellij.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger

class LicenseDialogAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    logger<LicenseDialogAction>().info("Licence dialog: product ${e.dataContext.getData("productCode")}, message ${e.dataContext.getData("licenseMessage")}")
  }
}
