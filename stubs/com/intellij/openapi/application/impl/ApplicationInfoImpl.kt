// Stand-in for the host platform's build information: a release build, not an EAP one.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor(val isEAP: Boolean) {
  companion object {
    private val instance = ApplicationInfoImpl(isEAP = false)
    fun getShadowInstance() = instance
  }
}
