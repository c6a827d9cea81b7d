// Stand-in for the host platform's clipboard: keeps the last contents copied.
package com.intellij.openapi.ide

import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  @Volatile var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) {
    contents = content
  }

  companion object {
    private val instance = CopyPasteManager()
    fun getInstance() = instance
  }
}
