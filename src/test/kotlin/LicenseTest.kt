/*
 * Checks that every licence check refuses without a confirmation stamp and that malformed stamps,
 * keys and dates are rejected. It also checks that the notification reaches the licence dialog
 * action with its text, and that the session starter stops before preparing a session.
 */
import com.intellij.cwm.plugin.licensing.LicenseChecker
import com.intellij.cwm.plugin.licensing.LicenseChecks
import com.intellij.cwm.plugin.licensing.LicenseVerifier
import com.intellij.ui.LicenseDialogAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.Base64
import java.util.concurrent.CompletableFuture

class LicenseTest {
  private val code = LicenseVerifier.getProductCode()

  @Test
  fun `without a confirmation stamp every licence check answers no`() {
    val project = openProject()
    // The only feature checked is the product code.
    assertEquals(listOf(code), LicenseChecker.featureNames)
    // The same project gives back the same checker instance.
    assertTrue(LicenseChecker.getInstance(project) === LicenseChecker.getInstance(project))
    assertFalse(LicenseChecker.hasValidLicense())
    assertFalse(LicenseChecker.checkLicense())
    assertFalse(LicenseVerifier.hasLicense(code))
    assertFalse(LicenseVerifier.hasValidLicense(code))
  }

  @Test
  fun `malformed, unsigned or expired stamps and keys are refused`() {
    // The Base64 of a plain word, which is neither a signature nor a certificate.
    val encoded = Base64.getEncoder().encodeToString("payload".toByteArray())
    assertFalse(LicenseVerifier.isServerStampValid(""))
    // The parts are joined with no separator and are still refused.
    assertFalse(LicenseVerifier.isServerStampValid(listOf(code, "${System.currentTimeMillis()}", code, "SHA256withRSA", encoded, encoded).joinToString("")))
    assertFalse(LicenseVerifier.isKeyValid("key", code))
    // A time one second in the past counts as expired, and text that is not a number is refused
    // too.
    assertFalse(LicenseVerifier.isNotExpired("${System.currentTimeMillis() - 1000}"))
    assertFalse(LicenseVerifier.isNotExpired("not a date"))
    assertThrows<Exception> { LicenseVerifier.buildCertificate(encoded.toByteArray(), emptyList(), true) }
  }

  @Test
  fun `the licence notification runs the licence action with the message and product code`() {
    openProject()
    LicenseVerifier.showNotification("licence needed")
    // Waits because the notification reaches the licence action asynchronously.
    waitUntil { logged.any { it.loggerName == LicenseDialogAction::class.java.name } }
    val shown = logged.single { it.loggerName == LicenseDialogAction::class.java.name }.message
    // The logged message carries both the notification text and the product code.
    assertTrue("licence needed" in shown && code in shown)
  }

  @Test
  fun `a session is not started without a licence`() {
    val project = openProject()
    var prepared = false
    // Silent mode shows no notification, and because the licence check fails, prepare never runs.
    LicenseChecks.sessionStarter.start(project, true, { prepared = true; CompletableFuture.completedFuture(null) }) {}
    assertFalse(prepared)
  }
}
