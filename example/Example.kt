// The host's part, and no more: loads the plug-in through plugin.xml, opens a project and drives one job.
// Usage: example <open|guests|toolwindows|popup|license> <project folder>
package example

import com.intellij.cwm.plugin.licensing.LicenseChecker
import com.intellij.cwm.plugin.licensing.LicenseSource
import com.intellij.cwm.plugin.licensing.LicenseVerifier
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import lobby.LobbyServer
import java.awt.Container
import java.awt.Window
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.SwingUtilities

fun main(args: Array<String>) {
  // Makes the JDK SimpleFormatter print each record on one line: level, logger name, message, then
  // any thrown exception.
  System.setProperty("java.util.logging.SimpleFormatter.format", "%4\$s %3\$s: %5\$s%6\$s%n")
  // The command defaults to "open", and the folder defaults to a fresh temporary directory.
  val command = args.getOrNull(0) ?: "open"
  val folder = Path.of(args.getOrNull(1) ?: Files.createTempDirectory("project").toString())
  // Does nothing when the folder already exists, so both new and existing paths work.
  Files.createDirectories(folder)
  // the lobby the plug-in's lobby setting points at
  val lobby = LobbyServer { println(it) }
  // Stores the local lobby's URL in the lobby URL property, so the Public configuration that
  // createJoinLink reads points here and not at the default.
  service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(lobby.url))
  // The two ids are added before the project opens, so only Project is left as a supported tool
  // window.
  if (command == "toolwindows") BackendToolWindowModeProvider.unsupportedIds.addAll(listOf("Terminal", "Services"))
  val project = Project.open(folder)
  // Null when the property is unset: "open" then goes straight to shutdown, and "guests" and
  // "toolwindows" throw at port!!.
  val port = System.getProperty("collab.listen.port")?.toInt()
  when (command) {
    "open" -> if (port != null) { println("Listening on port $port; Ctrl-C stops."); Thread.currentThread().join() }
    "guests" -> {
      // Blocks until the lobby has made the session; a failure comes out of get() as an
      // ExecutionException.
      println("Session on the lobby: " + LicenseSource.getInstance(project).createJoinLink().get())
      // Bob connects inside Alice's callback, so the host has two guests at once; Alice's hello
      // line carries a name and an address separated by a tab.
      guest(port!!, "alice\talice@example.org") { guest(port, "bob") {} }
    }
    "toolwindows" -> {
      val manager = ToolWindowManager.getInstance(project)
      // Registering and showing run on the Swing thread, and invokeAndWait blocks until they are
      // done.
      SwingUtilities.invokeAndWait { listOf("Project", "Terminal", "Services").forEach { manager.registerToolWindow(it); manager.show(it) } }
      // Headers are printed while Alice is connected and again after she has left, so the two
      // outputs can be compared.
      guest(port!!, "alice") { printHeaders(manager) }
      printHeaders(manager)
    }
    "popup" -> SwingUtilities.invokeAndWait {
      // The data context answers only the "project" key, which is how the action gets e.project.
      val event = AnActionEvent.createFromDataContext("toolbar", Presentation()) { if (it == "project") project else null }
      ActionManager.getInstance().getAction("CWMHostPopupHandlerNewUI")!!.actionPerformed(event)
      // Prints the visible texts of every visible window, which includes the popup that was just
      // opened.
      Window.getWindows().filter { it.isVisible }.forEach { println("Popup shows: " + texts(it).joinToString(" | ")) }
    }
    "license" -> {
      println("registry flag set: ${LicenseChecker.isFeatureEnabled}; products checked: ${LicenseChecker.featureNames}")
      println("stamp present: ${LicenseChecker.hasValidLicense()}; licence valid: ${LicenseChecker.checkLicense()}")
      val code = LicenseVerifier.getProductCode()
      println("verifier: has licence ${LicenseVerifier.hasLicense(code)}, valid ${LicenseVerifier.hasValidLicense(code)}, " +
              "key valid ${LicenseVerifier.isKeyValid("key", code)}, stamp valid ${LicenseVerifier.isServerStampValid("stamp")}")
      LicenseVerifier.showNotification("A licence is needed to share ${project.name}")
    }
  }
  // The popup run skips shutdown, so its window stays open.
  if (command != "popup") {
    // The pause, followed by an empty invokeAndWait, lets work already queued on the Swing thread
    // run before the project is disposed.
    Thread.sleep(500)
    SwingUtilities.invokeAndWait {}
    project.dispose()
    lobby.stop()
  }
}

/** A guest connects over TCP, does [whileConnected], then leaves. */
private fun guest(port: Int, hello: String, whileConnected: () -> Unit) = Socket("127.0.0.1", port).use {
  // The hello is one newline-ended line; after the socket closes, .also waits another second so
  // the host can handle the leave.
  it.getOutputStream().write("$hello\n".toByteArray())
  Thread.sleep(1000)
  // The empty invokeAndWait flushes events queued on the Swing thread, so the host's connect
  // handling has run before whileConnected.
  SwingUtilities.invokeAndWait {}
  whileConnected()
}.also { Thread.sleep(1000) }

private fun printHeaders(manager: ToolWindowManager) = SwingUtilities.invokeAndWait {
  for (id in manager.toolWindowIds) {
    // Every registered tool window is cast to ToolWindowEx; a header that is not an
    // EditorNotificationPanel prints "no notice".
    val header = (manager.getToolWindow(id) as ToolWindowEx).decorator.headerComponent as? EditorNotificationPanel
    println("$id: " + (header?.text ?: "no notice"))
  }
}

/**
 * Walks the tree depth first and keeps the non-empty texts of visible buttons and labels; the
 * children of a hidden component are still walked.
 */
private fun texts(container: Container): List<String> = container.components.flatMap { child ->
  listOfNotNull((child as? AbstractButton)?.text ?: (child as? JLabel)?.text).filter { it.isNotEmpty() && child.isVisible } +
    ((child as? Container)?.let { texts(it) } ?: emptyList())
}
