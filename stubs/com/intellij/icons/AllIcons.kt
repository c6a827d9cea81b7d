// Stand-in for the host platform's icons: blank icons of the usual size.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

object AllIcons {
  object Ide {
    val External_link_arrow = blank()
  }
  object CodeWithMe {
    val CwmInvite = blank()
    val CwmPermissionView = blank()
    val CwmPermissionEdit = blank()
    val CwmPermissions = blank()
  }
}
