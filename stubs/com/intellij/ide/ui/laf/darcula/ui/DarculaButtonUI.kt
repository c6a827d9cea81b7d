// Stand-in for the host platform's button look: the client property of the default button style.
package com.intellij.ide.ui.laf.darcula.ui

object DarculaButtonUI {
  const val DEFAULT_STYLE_KEY = "JButton.defaultStyle"
}
