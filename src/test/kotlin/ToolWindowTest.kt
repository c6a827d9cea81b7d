/*
 * Checks end to end that a guest connecting on the listening port puts a notice in the header of a
 * tool window marked unsupported, and only that one, and that the notice goes away when the guest
 * leaves. Closing the notice leaves a mark on the decorator that keeps the notice from showing on
 * the next visit. Disposing the project clears that mark.
 */
import com.intellij.cwm.plugin.internal.RdServerOnProjectOpen
import com.intellij.cwm.plugin.toolWindow.BackendToolwindowUnsupportedNotificationTracker
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.Socket
import javax.swing.SwingUtilities

class ToolWindowTest {
  @Test
  fun `unsupported tool windows show the notice while guests follow, and a closed notice stays closed until the session ends`() {
    BackendToolWindowModeProvider.unsupportedIds.add("Terminal")
    val port = freePort()
    val project = openProject(RdServerOnProjectOpen.listenOnProjectOpenPortProperty to "$port")
    val manager = ToolWindowManager.getInstance(project)
    SwingUtilities.invokeAndWait { listOf("Project", "Terminal").forEach { manager.registerToolWindow(it); manager.show(it) } }
    val terminal = (manager.getToolWindow("Terminal") as ToolWindowEx).decorator
    val projectView = (manager.getToolWindow("Project") as ToolWindowEx).decorator
    fun guestVisit(whileThere: () -> Unit) = Socket("127.0.0.1", port).use {
      it.getOutputStream().write("alice\n".toByteArray())
      // A visit is ready once the notice shows or, after it was closed, once the decorator carries
      // the closed mark.
      waitUntil { terminal.headerComponent != null || ClientProperty.get(terminal, BackendToolwindowUnsupportedNotificationTracker.KEY) == true }
      whileThere()
    }.also { waitUntil { terminal.headerComponent == null } }

    guestVisit {
      assertNull(projectView.headerComponent)
      SwingUtilities.invokeAndWait { manager.show("Terminal") }
      SwingUtilities.invokeAndWait { (terminal.headerComponent as EditorNotificationPanel).close() }
      assertNull(terminal.headerComponent)
    }
    // On the second visit, showing Terminal again must not bring the closed notice back.
    guestVisit { SwingUtilities.invokeAndWait { manager.show("Terminal") }; assertNull(terminal.headerComponent) }
    assertEquals(true, ClientProperty.get(terminal, BackendToolwindowUnsupportedNotificationTracker.KEY))
    SwingUtilities.invokeAndWait { project.dispose() }
    // Disposing the project ends the session and removes the mark.
    assertNull(ClientProperty.get(terminal, BackendToolwindowUnsupportedNotificationTracker.KEY))
  }
}
