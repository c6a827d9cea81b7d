/*
 * Builds the host popup's content on the Swing thread without showing a window, then clicks its
 * buttons. It compares two setups: a project with no session, and a project that listens on a port
 * from the moment it opens.
 */
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.internal.RdServerOnProjectOpen
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI__createPopup__1
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.ui.LicenseDialogAction
import com.intellij.ui.components.labels.LinkLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingUtilities

class PopupTest {
  private fun popupContent(project: Project): JComponent {
    lateinit var content: JComponent
    SwingUtilities.invokeAndWait {
      val event = AnActionEvent.createFromDataContext("toolbar", Presentation()) { if (it == "project") project else null }
      // beforeShow is called by hand because createContent is used directly instead of show.
      content = CWMHostPopupHandlerNewUI__createPopup__1(event, project).apply { beforeShow() }.createContent()
    }
    return content
  }

  /**
   * Every descendant component, collected depth first.
   */
  private fun Container.all(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }
  /**
   * single throws unless exactly one button has this text.
   */
  private fun Container.button(text: String) = all().filterIsInstance<JButton>().single { it.text == text }

  @Test
  fun `without a session the start button asks for a licence and the session ended panel offers the plans`() {
    val project = openProject()
    val content = popupContent(project)
    // Exactly one "compare plans" link is shown when there is no session.
    assertEquals(1, content.all().filterIsInstance<LinkLabel<*>>().count { it.text == CodeWithMeCommonBundle.message("compare.plans") })
    SwingUtilities.invokeAndWait { content.button(CodeWithMeBackendBundle.message("license.button")).doClick() }
    waitUntil { logged.any { it.loggerName == LicenseDialogAction::class.java.name } }
    // Clearing the log makes the next wait see only what the start button triggers.
    logged.clear()
    val startButton = content.button(CodeWithMeBackendBundle.message("session.start"))
    assertTrue(startButton.isEnabled)
    SwingUtilities.invokeAndWait { startButton.doClick() }
    waitUntil { logged.any { it.loggerName == LicenseDialogAction::class.java.name } }
    // Without a licence, the start button only asks for one, and the session stays disabled.
    assertFalse(UserManager.getInstance(project).sessionEnabled.value)
  }

  @Test
  fun `with a session running the button copies the join link`() {
    // The listen-port property starts a session when the project opens.
    val content = popupContent(openProject(RdServerOnProjectOpen.listenOnProjectOpenPortProperty to "${freePort()}"))
    // With a session running, the content has no plan links.
    assertTrue(content.all().none { it is LinkLabel<*> })
    SwingUtilities.invokeAndWait { content.button(CodeWithMeBackendBundle.message("session.copy.link")).doClick() }
    // The clipboard now holds non-empty text.
    val copied = CopyPasteManager.getInstance().contents!!.getTransferData(DataFlavor.stringFlavor) as String
    assertTrue(copied.isNotEmpty())
    // The button's text changes to the "link copied" message asynchronously, so the test waits for
    // it.
    waitUntil { content.all().filterIsInstance<JButton>().any { it.text == CodeWithMeBackendBundle.message("session.link.copied") } }
  }
}
