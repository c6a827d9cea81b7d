// Stand-in for the host platform's UI colours.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      fun warningBackgroundColor() = Color(0xFFF6DD)
    }
  }
}

object UIUtil {
  fun getLabelInfoForeground(): Color = Color.GRAY
}
