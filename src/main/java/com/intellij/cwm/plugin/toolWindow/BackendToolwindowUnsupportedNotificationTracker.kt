/*
 * Shows a warning header on tool windows whose backend mode is unsupported, but only while the
 * project has followers. A message-bus listener handles windows shown later. A followers
 * subscription adds headers to registered windows when followers first appear and removes them
 * when the last one leaves. A session-enabled subscription clears per-window dismissal marks when
 * the session turns off. A dismissal is remembered as a Boolean client property under KEY on the
 * window decorator, and the companion object builds the bundle keys and the KEY name from stored
 * character data, caching each result.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * All subscriptions are set up in the constructor, so the tracker works from the moment it is
 * created and needs no further calls.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  init {
    val connection = project.messageBus.connect()
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object: ToolWindowManagerListener {
      // Covers windows shown while followers are present, alongside the one-time scan below;
      // repeated shows do no harm because addNotification returns when a header already exists.
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // do not show 'unsupported' notification without followers
        if (hasFollowers()) {
          val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
          if (backendToolWindowMode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      }
    })

    // Records whether the followers callback last added notifications, so the add and remove scans
    // run only when the follower count moves between zero and nonzero, not on every change to the
    // set.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val hasFollowers = hasFollowers()
      if (hasFollowers && !isShown) {
        isShown = true

        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)

          if (backendToolWindowMode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      }
      else if (!hasFollowers && isShown) {
        isShown = false

        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          removeNotification(toolWindow)
        }
      }
    }

    // Clearing KEY when sessionEnabled becomes false lets windows dismissed earlier show the
    // header again in a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (id in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
        if (toolWindow.contentManagerIfCreated == null) continue
        val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
        ClientProperty.remove(decorator, KEY)
      }
    }
  }

  private fun hasFollowers() = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(window: ToolWindow) {
    // Headers go only on windows whose content manager already exists and whose decorator is an
    // InternalDecoratorImpl; other windows are skipped without error.
    if (window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return

    // A true value means the user closed this window's header before.
    if (ClientProperty.get(decorator, KEY) == true) return
    // Any existing header, of any type, is left as it is, so this never replaces another
    // component's header.
    if (decorator.headerComponent == null) {
      decorator.headerComponent = MyNotification().also {
        it.text = CodeWithMeBackendBundle.message(decrypt(-298184250 - 41056, 298184250 + 56701, 123961047848239L.toInt()))
        it.toolTipText = CodeWithMeBackendBundle.message(decrypt(-298184250 - 41055, 298184250 + 48069, 123961047848239L.toInt()))
        it.setCloseAction {
          // If the header has been replaced by something else, closing does nothing; otherwise it
          // marks the window dismissed and clears the header.
          if (decorator.headerComponent !is MyNotification) return@setCloseAction
          ClientProperty.put(decorator, KEY, true)
          decorator.headerComponent = null
        }
      }
    }
  }

  private fun removeNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    if (decorator.headerComponent !is MyNotification) return
    decorator.headerComponent = null
  }

  /**
   * The distinct subclass lets removeNotification and the close action recognise their own header.
   */
  private class MyNotification: EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    // xor masks applied to the stored string chunks, by position modulo 7
    private val CHUNK_MASKS = intArrayOf(103, 38, 80, 22, 25, 69, 28)

    // initial key for a string, picked by its first stored character
    private val SEED_TABLE = intArrayOf(
      116, 107, 185, 175, 112, 58, 164, 57, 7, 99, 86, 243, 72, 150, 46, 252,
      141, 9, 167, 226, 194, 251, 131, 178, 190, 96, 188, 253, 157, 201, 125, 16,
      195, 38, 142, 172, 19, 228, 162, 207, 67, 12, 119, 218, 35, 118, 192, 221,
      158, 230, 181, 206, 25, 179, 37, 156, 137, 51, 40, 198, 93, 143, 62, 71,
      41, 87, 120, 217, 105, 13, 225, 155, 95, 132, 42, 49, 80, 173, 242, 18,
      79, 23, 191, 85, 220, 127, 239, 11, 102, 196, 52, 240, 152, 184, 29, 219,
      246, 182, 138, 74, 123, 92, 106, 43, 237, 28, 88, 53, 110, 124, 169, 113,
      151, 200, 45, 147, 204, 27, 223, 84, 126, 15, 145, 233, 66, 197, 189, 214,
      8, 69, 180, 91, 160, 54, 234, 24, 83, 90, 210, 77, 108, 109, 146, 5,
      255, 98, 97, 154, 129, 199, 34, 176, 140, 103, 111, 171, 244, 78, 89, 94,
      163, 161, 247, 10, 254, 183, 186, 121, 1, 100, 31, 203, 153, 236, 187, 30,
      248, 212, 104, 63, 128, 14, 235, 229, 50, 224, 170, 56, 149, 76, 64, 205,
      130, 26, 75, 22, 101, 213, 33, 115, 32, 222, 44, 166, 135, 139, 73, 241,
      215, 81, 238, 202, 245, 114, 159, 6, 133, 61, 21, 211, 249, 232, 65, 117,
      17, 250, 136, 59, 174, 216, 70, 2, 0, 168, 39, 55, 4, 20, 82, 122,
      48, 134, 148, 60, 68, 227, 231, 193, 177, 165, 3, 36, 144, 47, 208, 209
    )

    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(8).also { strings ->
      val next = readChunks("\u0000\u001b\u0089\u0009cf\u00f1\u00b8\u008d\u0083\u00a3(q\u0081W\u00dc\u0088(}\u00bd\u00cb\u00bdd\u009d\u00b5\u00e8\u0091\u00f7s\u001e\u00bc\u00f2\u00c5\u0019%W\u0017~\u00f0\u0097\u001bv\u001a\"!\u00f7HFm\u00c2\u00b0r/\u0015\u00c8_\u000bY]\u007f", 0, 81, strings, 0)
      readChunks("\u0000%=\u0088\u00ddnI\u00a90\u00fc\u00b4,Z\u00f3\u00b2B\u00e5FG\u000e\u00dc!\u00aa\u00c8\u00adCG\u00e1\u00e8~\u0000\u007f\u00d0=\u0005\u00cb\u0086\u00da\u0087", 0, 103, strings, next)
    }

    private val decryptedStrings = arrayOfNulls<String>(8)

    /**
     * Companion initializers run in declaration order, so the tables and encryptedStrings above
     * must stay before this line, or decrypt would read arrays that are not yet filled.
     */
    val KEY: Key<Boolean> = Key.create(decrypt(-23854740 - -14559, -23854740 - -26748, 55271910301190L.toInt()))

    // each chunk is followed by a character holding the length of the next one
    private fun readChunks(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var position = -1
      var length = firstLength
      // Starting at -1 makes each pass step over the length character it just read. With
      // firstLength 0, the first pass stores an empty entry at out[start] and takes data[0] as the
      // next length. The returned next free slot is the start index for the second call.
      while (true) {
        position++
        out[count++] = unmask(data.substring(position, position + length), key)
        position += length
        if (position >= data.length) return count
        length = data[position].code
      }
    }

    private fun unmask(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (i in chars.indices) {
        // Each char is xored with the key combined with a mask that cycles every 7 positions.
        chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    // decodes a stored string on first use and caches the result
    private fun decrypt(selector: Int, mix: Int, salt: Int): String {
      // Xoring with salt and the constant, then keeping 16 bits, selects the slot; the same
      // selector and salt always reach the same slot, which is what lets the cache below work.
      val index = (selector xor salt xor 0x644b) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The seed is chosen by the low byte of the first stored char.
      val seed = SEED_TABLE[chars[0].code and 0xff]
      val combined = mix xor salt
      // Low byte of mix xor salt minus the seed, wrapped into 0..255: a byte of 10 with seed 30
      // gives -20, then 236.
      var evenKey = (combined and 0xff) - seed
      if (evenKey < 0) evenKey += 256
      // Same derivation from the second byte of mix xor salt.
      var oddKey = ((combined and 0xffff) ushr 8) - seed
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right 3 bits within a byte and is then xored with the just-decoded
          // char, so each char depends on all earlier chars of the same parity; for example, a key
          // of 1 rotates to 32.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Later calls with the same index return this interned string without decoding again.
      decryptedStrings[index] = result
      return result
    }
  }
}
