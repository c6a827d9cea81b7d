/*
 * Builds the host-side popup for starting and running a shared session: a permissions combo with a
 * start/copy-link button, a license action button, and a bottom area that shows either the
 * connected users or a license message. The user manager's sessionEnabled property drives the
 * layout: the bottom Wrapper swaps its content on each change, the separator follows
 * sessionEnabledProperty, and the start button goes back to its start look when a session ends.
 * The button moves through four looks (start, starting, link copied, copy link), and each helper
 * that sets a look resets the same client properties. Message and property keys come from a
 * companion string table, which is unpacked once and then decoded entry by entry on first use and
 * cached.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.licensing.LicenseChecks
import com.intellij.cwm.plugin.licensing.LicenseActions
import com.intellij.cwm.plugin.licensing.LicenseSessions
import com.intellij.cwm.plugin.licensing.LicenseSource
import com.intellij.cwm.plugin.options.CodeWithMeEnterpriseConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.jetbrains.annotations.Nls
import kotlin.time.Duration.Companion.milliseconds
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants

class CWMHostPopupHandlerNewUI__createPopup__1(
  private val event: AnActionEvent,
  private val project: Project,
) : CWMNewStartSessionPopup(event) {

  @Suppress("UnstableApiUsage")
  override fun beforeShow(): Boolean {
    // The listener is registered against the popup lifetime, so it is removed along with the
    // popup. Repainting the user list makes getUserState run again, so each user's permission icon
    // follows the change.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })

    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    // The combo is built before the panel so that the same instance can be handed to the start
    // button, and startSession can disable it while a session is starting.
    val permissionsCombo = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    return panel {
      row {
        cell(permissionsCombo).align(AlignX.LEFT).customize(UnscaledGaps(6, 20, 6, 12))
          .applyToComponent { isOpaque = false }
        val startLinkButtonCell = createStartLinkButton(permissionsCombo)
        startLinkButtonCell.customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
      }
      row {
        // The action is set up here, and everything it does happens inside LicenseActions.perform.
        createRedButton(CodeWithMeBackendBundle.message(decryptString(1837264711, 1837254587, 100152505107509L.toInt()))) {
          LicenseActions.perform(project)
        }.customize(UnscaledGaps(6, 20, 6, 20))
      }
      row {
        // The separator is shown only while sessionEnabledProperty is true, that is, only while
        // the user list sits below it.
        cell(createSeparator(ListSeparator(), false)).align(Align.FILL).customize(UnscaledGaps(top = 4, bottom = 0)).visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280).also { it.isOpaque = false }
  }

  override fun getCompanyName(): String? = service<CodeWithMeEnterpriseConfiguration>().companyName

  @Suppress("DialogTitleCapitalization")
  override fun createBottomPane(): JComponent {
    val cardPanel = Wrapper()
    // The bottom pane's content is replaced on every change of sessionEnabled: the user list while
    // a session is enabled, otherwise a newly built license panel.
    userManager.sessionEnabled.advise(lifetime) { sessionEnabled ->
      if (sessionEnabled) {
        cardPanel.setContent(myUserList)
      }
      else {
        val licenseExpiredPanel = panel {
          row {
            val stringSeed = 61600136988578L.toInt()
            // The license panel is rebuilt on each change to disabled, so this setting is read
            // again each time and not cached.
            val isCodeWithMeLicenseAvailable = service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value
            // The two branches differ only in the message key they decode, and both use the same
            // stringSeed.
            val mainText = if (isCodeWithMeLicenseAvailable) {
              CodeWithMeBackendBundle.message(decryptString(-1716032294, 1716051177, stringSeed))
            }
            else {
              CodeWithMeBackendBundle.message(decryptString(-1716032295, 1716038819, stringSeed))
            }
            text(mainText, 30).customize(UnscaledGaps(top = 4, left = 20, right = 20))
              .applyToComponent {
                foreground = UIUtil.getLabelInfoForeground()
              }
          }
          row {
            val comparePlansLinkLabel = LinkLabel<Unit>(
              CodeWithMeCommonBundle.message(decryptString(-263008863, 262996346, 110754584667868L.toInt())),
              AllIcons.Ide.External_link_arrow,
            ) { _, _ ->
              val uriString = CodeWithMeCommonBundle.message(decryptString(2107692093, 2107681196, 99336190902087L.toInt()))
              BrowserUtil.browse(uriString)
            }
            // LEFT places the text before the external-link icon.
            comparePlansLinkLabel.horizontalTextPosition = SwingConstants.LEFT
            cell(comparePlansLinkLabel).customize(UnscaledGaps(6, 20, 8, 20))
          }
        }
        licenseExpiredPanel.isOpaque = false
        cardPanel.setContent(licenseExpiredPanel)
      }

      // pack(true, true) runs only while the popup is visible, so its size fits the new content. A
      // popup that is not yet shown skips this step.
      if (isVisible) {
        pack(true, true)
      }
    }

    return cardPanel
  }

  override fun getUserState(action: RdUserActionGroup): Pair<@Nls String, Icon> {
    val permissionManager = CwmSharedPermissionManager.getInstance(project)
    // This requires an existing project session for the user's client id. If there is none, the !!
    // throws a NullPointerException.
    val permissionClientSession = ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!
    val permissionModel = permissionManager.getClientPermissionModel(permissionClientSession)

    // The text is kept from the base implementation, and only the icon is replaced with the icon
    // of the client's current permission mode.
    return super.getUserState(action).first to CWMHostPopupHandlerNewUI.run { permissionModel.toMode() }.icon
  }

  /**
   * One button serves two roles, chosen at click time. If no session is enabled, it starts one.
   * Otherwise it copies the link and briefly shows the copied look.
   */
  private fun Row.createStartLinkButton(permissionsCombo: ComboBox<@Nls Any?>): Cell<JButton> = this.button("") { e ->
    val startLinkButton = e.source as JButton
    if (!userManager.sessionEnabled.value) startSession(startLinkButton, permissionsCombo)
    else {
      LicenseSessions.copyLink(project)
      showLinkCopiedAnimation(startLinkButton)
    }
  }
    .applyToComponent {
      // The starting look matches the session state at the moment the button is built.
      if (userManager.sessionEnabled.value) setCopyLink(this)
      else setStartSession(this)

      // Only the change to false is handled here. The change to true is handled by the completion
      // callback in startSession.
      sessionEnabledProperty.afterChange {
        if (!it) {
          setStartSession(this)
        }
      }
      isFocusable = false
    }
    .align(AlignX.FILL)

  private fun startSession(startLinkButton: JButton, permissionsCombo: ComboBox<@Nls Any?>) {
    // The combo stays disabled until the completion callback passed to the session starter
    // re-enables it.
    permissionsCombo.isEnabled = false

    setSessionStarting(startLinkButton)

    // Arguments are the project, false, a lambda that prepares the session through LicenseSource,
    // and a trailing completion lambda that shows the copied look and re-enables the combo.
    LicenseChecks.sessionStarter.start(project, false, {
      LicenseSource.getInstance(project).prepareSession()
    }) {
      showLinkCopiedAnimation(startLinkButton)
      permissionsCombo.isEnabled = true
    }
  }

  private fun showLinkCopiedAnimation(startLinkButton: JButton) {
    setLinkCopied(startLinkButton)
    // The revert runs as a coroutine in the popup lifetime on the EDT, because it touches Swing
    // state. 800 ms after the copied look appears, the button returns to the copy-link look.
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(startLinkButton)
    }
  }

  /**
   * The helpers setLinkCopied, setCopyLink, setSessionStarting and setStartSession each set the
   * same three keyed client properties plus DEFAULT_STYLE_KEY. This clears whatever the previous
   * look left behind, so they can be called in any order.
   */
  private fun setLinkCopied(startLinkButton: JButton) {
    val stringSeed = 11294170408818L.toInt()
    startLinkButton.isEnabled = true
    startLinkButton.icon = null
    startLinkButton.text = CodeWithMeBackendBundle.message(decryptString(1593576470, -1593583357, stringSeed))

    // Only this look puts non-null values under the three keys: the green background under two of
    // them and the green foreground under the third.
    startLinkButton.putClientProperty(decryptString(1593576469, 1593577427, stringSeed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    startLinkButton.putClientProperty(decryptString(1593576468, -1593602289, stringSeed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    startLinkButton.putClientProperty(decryptString(1593576475, 1593579880, stringSeed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    startLinkButton.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun setCopyLink(startLinkButton: JButton) {
    val stringSeed = 130761284182898L.toInt()
    startLinkButton.isEnabled = true
    startLinkButton.icon = AllIcons.CodeWithMe.CwmInvite
    startLinkButton.text = CodeWithMeBackendBundle.message(decryptString(-1004861414, 1004845024, stringSeed))

    startLinkButton.putClientProperty(decryptString(-1004861415, 1004858710, stringSeed), null)
    startLinkButton.putClientProperty(decryptString(-1004861416, -1004850215, stringSeed), null)
    startLinkButton.putClientProperty(decryptString(-1004861409, -1004845020, stringSeed), null)
    startLinkButton.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun setSessionStarting(startLinkButton: JButton) {
    val stringSeed = 84020986492672L.toInt()
    // The button is disabled while the session is starting, so repeated clicks cannot call
    // startSession twice.
    startLinkButton.isEnabled = false
    startLinkButton.icon = SpinningProgressIcon()
    startLinkButton.text = CodeWithMeBackendBundle.message(decryptString(1458723948, 1458732190, stringSeed))

    startLinkButton.putClientProperty(decryptString(1458723947, -1458718428, stringSeed), null)
    startLinkButton.putClientProperty(decryptString(1458723946, 1458726827, stringSeed), null)
    startLinkButton.putClientProperty(decryptString(1458723949, 1458707542, stringSeed), null)
    startLinkButton.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun setStartSession(startLinkButton: JButton) {
    val stringSeed = 41453894552411L.toInt()
    val sessionText = CodeWithMeBackendBundle.message(decryptString(1129783348, -1129788180, stringSeed))

    startLinkButton.text = sessionText

    lifetime.launch {
      startLinkButton.text = sessionText
    }

    startLinkButton.isEnabled = true
    startLinkButton.toolTipText = CodeWithMeBackendBundle.message(decryptString(1129783349, -1129786617, stringSeed))
    startLinkButton.icon = null

    startLinkButton.putClientProperty(decryptString(1129783344, -1129790081, stringSeed), null)
    startLinkButton.putClientProperty(decryptString(1129783345, 1129782256, stringSeed), null)
    startLinkButton.putClientProperty(decryptString(1129783350, 1129799693, stringSeed), null)
    // The start look is the only one that sets the default button style to true. Every other look
    // resets it to null.
    startLinkButton.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  // Encoded string table: unpacked once, each entry decoded on first use and cached.
  private companion object {
    /**
     * decodeChunk cycles through these seven values by character index, so the character at index
     * 9 uses the entry at 9 % 7 = 2.
     */
    private val CHUNK_MASKS = intArrayOf(46, 1, 115, 84, 47, 19, 126)

    /**
     * A 256-entry table indexed by the low byte of an entry's first character. The value found
     * there is the shift that decryptString subtracts from both starting keys.
     */
    private val KEY_PERMUTATION = intArrayOf(
      141, 179, 65, 167, 139, 130, 213, 45, 91, 128, 211, 192, 124, 200, 246, 237,
      224, 145, 231, 212, 193, 196, 216, 101, 2, 53, 140, 16, 87, 75, 12, 4,
      185, 6, 199, 183, 184, 113, 19, 178, 142, 40, 228, 94, 180, 239, 186, 120,
      46, 83, 175, 160, 76, 220, 89, 118, 146, 1, 95, 250, 147, 138, 29, 48,
      218, 163, 109, 169, 159, 100, 202, 176, 33, 205, 31, 162, 198, 93, 222, 149,
      242, 210, 229, 235, 244, 9, 38, 23, 103, 105, 155, 24, 136, 71, 15, 151,
      39, 189, 158, 247, 20, 223, 32, 174, 97, 73, 0, 107, 172, 153, 236, 49,
      61, 78, 3, 241, 98, 21, 254, 171, 190, 173, 27, 129, 67, 233, 137, 248,
      8, 164, 208, 102, 25, 148, 168, 82, 165, 214, 154, 188, 36, 55, 219, 44,
      207, 5, 232, 181, 43, 57, 133, 221, 243, 35, 106, 132, 79, 34, 150, 66,
      217, 7, 64, 157, 227, 10, 108, 238, 230, 114, 74, 59, 170, 96, 60, 104,
      144, 166, 77, 126, 51, 84, 99, 86, 194, 28, 56, 69, 18, 47, 111, 22,
      203, 125, 245, 249, 92, 115, 26, 116, 58, 68, 85, 225, 90, 121, 206, 177,
      204, 70, 234, 182, 81, 13, 251, 37, 197, 123, 54, 215, 201, 240, 134, 62,
      252, 135, 72, 127, 11, 117, 131, 110, 41, 122, 112, 42, 143, 161, 209, 226,
      152, 88, 195, 63, 52, 80, 187, 14, 119, 156, 30, 255, 17, 50, 191, 253,
    )

    /**
     * This array and the next one run in parallel with 32 slots each. This one holds the
     * still-encoded entries, and decryptedStrings holds each decoded result once it has been asked
     * for.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(32)
      // The first block fills slots starting at 0 with chunk key 22. The second block continues at
      // the returned count with key 66, so the blocks must be unpacked in this order, and together
      // they must not exceed 32 slots.
      var count = unpackBlock("8\u00018\u00018\u00018\u00018\u0013\u0008b\u000dV@\u00f5m\u008ax\u00b1 \u008c\u00c4\u00bb\u0084\u0012\u0019\u00f9\u0096\u000aF!l\u00ac\u00d7Z1\u00b0\u00d1\u00e7\u0012'\u001cO\u00d4\u0000i6RR\u00aa,\u00e8\u0007\u00d0\u00fcc\u0010_\u000a93\u00810(\u00d2\u00ce\u00a1.\u00c5\u0011`\u009f\u0000\u00e9\u00e1\u0002Yt\u00f1h\u00e1c!\u0019>\u00b6\u008a\u000a\u00f9\u00ef\u009bu)a\u00ee\u00d7*\u000b\u0012\u0013\u000a\u00c9\u0016\u00d01,Y\u0011\u00cbD\u00c4\u000aU]\u00d3\$I\u000a7\u00c6@\u008e\u0010\u0005\u00c9[\u00ce\u009a\u0010\u000e\u0000\u00cd\u001aX|n\u00bb\u0007\u008a<L\u00f3\u0093rK\u000dd\u000d\u0080\u00bb\u00f1H[=\u00a1Z\u00e8Vi\u0015p\u0085\u0002\u00aa\u00a1jQy\u00e0\u00d2\u00c0Gl\u00b5\u009b(\u0084K\u00f3\u00ac\u00bb", 1, 22, strings, 0)
      count = unpackBlock("l\u0001l\u0001l\u000e\u00b7\u00c6\u00c8\u00873\u00d91NI\u00eb\u000d\u0099\u00a76\u0001l\u0001l\u0001l\u0001l\u0001l\u0016U|xK0\u0088\u00bd\u00fb\u00b5FeE\u00b3\u00de\u00b4\u009d\u00a8\u00ec?\u00b4\u00b0\u00a9\u0018\u00d6\u00d5\u0008~>.|/\u008d\u00dcb\u0016S\u00b4\u00b1\u00d7=Nn{=\u0093\u00a5\u00b7\u0011`6\u00d2J\u00b0\u00d6\u00af\u008e\u0088\u00eap\u0099\u00a3/Z\u00b8@\u000dG\u00e560,\u0099<g\u00fa\u00d7>>j", 1, 66, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    // Each chunk is followed by one char holding the length of the next chunk.
    private fun unpackBlock(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      // Position starts at -1 because each pass first steps over one character. On the first pass
      // that lands on 0, and on later passes it skips the length character of the chunk just read.
      var position = -1
      while (true) {
        position++
        target[count++] = decodeChunk(blob.substring(position, position + chunkLength), key)
        position += chunkLength
        if (position >= blob.length) return count
        chunkLength = blob[position].code
      }
    }

    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      // The do-while touches index 0 before any check, so a chunk must hold at least one
      // character.
      do {
        chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
        index++
      } while (index < chars.size)
      // Interning lets equal decoded entries share one String instance.
      return String(chars).intern()
    }

    fun decryptString(first: Int, second: Int, seed: Int): String {
      // The slot index is the low 16 bits of first xor seed xor the constant. It must land on a
      // filled slot below 32, or the array access or the !! fails.
      val index = (first xor seed xor 0xffffeb61.toInt()) and 0xffff
      // The cache is checked first, so each slot is decoded at most once and later calls with the
      // same index return the same string.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The shift is read from the first character before any decoding, so it depends on that
      // character's raw value.
      val shift = KEY_PERMUTATION[chars[0].code and 0xff]
      val mixed = second xor seed
      var evenKey = (mixed and 0xff) - shift
      // The even key takes the low byte of second xor seed and the odd key takes the next byte,
      // each reduced by the shift modulo 256. For example, 3 - 8 = -5 becomes 251.
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Characters at even positions use the even key, and characters at odd positions use the odd
      // key. Each key is then rotated right by 3 within 8 bits and xored with the character just
      // decoded. With a key of 1, the rotation gives 32. Every character therefore depends on all
      // earlier characters of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // The result is stored only after the whole entry has been decoded.
      decryptedStrings[index] = result
      return result
    }
  }
}
