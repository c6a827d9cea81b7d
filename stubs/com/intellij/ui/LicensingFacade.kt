// Stand-in for the host platform's licensing facade: it holds no confirmation stamp for any product.
package com.intellij.ui

class LicensingFacade private constructor() {
  fun getConfirmationStamp(productCode: String): String? = null

  companion object {
    private val instance = LicensingFacade()
    fun getInstance(): LicensingFacade? = instance
  }
}
