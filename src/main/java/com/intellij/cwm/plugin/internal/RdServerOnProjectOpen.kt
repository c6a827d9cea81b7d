/*
 * Runs once per IDE process when a project opens, if Code With Me is available: it reads three
 * system properties and can start listening on a port through LicenseSource, write a fresh session
 * join link to a file, or both. Every literal text, including property names and log messages, is
 * held in an encoded table. unpackStrings fills that table while the companion initializes, and
 * decrypt turns a numeric id into the decoded string, caching it. Companion initializers run in
 * textual order, so the tables must stay declared above the three property fields that call
 * decrypt. Any failure inside execute is logged rather than rethrown.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.licensing.LicenseSource
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.writeText

internal class RdServerOnProjectOpen : ProjectActivity {
  companion object {
    // Per-position masks used when unpacking the encoded string table.
    private val positionMasks = intArrayOf(38, 57, 81, 98, 117, 62, 124)

    // Maps the first character of an encoded string to the offset applied to its key bytes.
    private val substitutionTable = intArrayOf(
      108, 121, 88, 196, 89, 174, 115, 74, 111, 177,
      190, 179, 46, 14, 0, 43, 168, 155, 232, 54,
      31, 5, 252, 34, 228, 41, 131, 191, 20, 148,
      119, 236, 26, 247, 176, 235, 189, 214, 194, 215,
      154, 50, 85, 143, 239, 185, 181, 47, 242, 6,
      157, 48, 7, 52, 106, 222, 218, 72, 142, 112,
      230, 146, 216, 161, 75, 165, 24, 171, 246, 163,
      186, 94, 126, 23, 197, 30, 144, 58, 107, 136,
      151, 221, 220, 95, 25, 27, 206, 53, 193, 42,
      45, 251, 224, 227, 19, 254, 13, 207, 124, 211,
      56, 100, 249, 172, 65, 138, 18, 149, 116, 241,
      68, 237, 9, 120, 83, 187, 11, 200, 223, 118,
      255, 170, 178, 158, 22, 137, 229, 240, 195, 128,
      12, 35, 21, 2, 60, 67, 10, 69, 4, 184,
      244, 40, 213, 78, 37, 81, 132, 156, 91, 105,
      59, 217, 133, 44, 28, 166, 36, 76, 253, 225,
      61, 180, 162, 82, 117, 33, 32, 233, 17, 73,
      183, 202, 86, 231, 114, 64, 175, 99, 38, 198,
      250, 150, 164, 104, 80, 199, 204, 134, 209, 169,
      188, 243, 49, 1, 103, 135, 79, 123, 90, 205,
      62, 141, 127, 182, 245, 70, 203, 66, 110, 3,
      98, 160, 55, 77, 84, 201, 212, 234, 147, 122,
      57, 152, 39, 129, 113, 63, 238, 153, 125, 71,
      96, 109, 102, 140, 29, 130, 248, 139, 226, 159,
      167, 101, 210, 97, 8, 192, 15, 92, 93, 16,
      219, 173, 51, 145, 208, 87
    )

    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Decode cache with one slot per table entry. It holds 38 slots to match the table built in
     * unpackStrings.
     */
    private val decryptedStrings = arrayOfNulls<String>(38)

    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    /**
     * Lives in the companion, so it is shared by all projects. Only the first project to open in
     * the process gets past the guard in execute.
     */
    private val initiatedListening = AtomicBoolean(false)
    /**
     * Public JVM field holding the decoded name of the system property that execute reads for the
     * port.
     */
    @JvmField
    val listenOnProjectOpenPortProperty = decrypt(-1090865102, -1090848855, 3243791181985L.toInt())
    @JvmField
    val listenOnInterfaceProperty = decrypt(-1090865099, 1090876093, 3243791181985L.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty = decrypt(-1090865100, -1090878340, 3243791181985L.toInt())

    // The string table is stored as two blobs of length-prefixed, masked segments.
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(38)
      val next = unpackBlob("\u00bdh\u00fc\u001b\u00fd/\u00b3\u00fb\u00ff\u00c57\"\u00bd\u00cc8\u0016#\u00cc\u0010k(&\u0013\u00a6.\u00d8\u00dd\u0094\u00dd\u00863\u00d0\u008b\u00c9U\u0015%;\u00efq\u009fb\u00ffTp\u00ec\u001a\u0015CO\u00bb\u00cd\u00d2!:-\u0009=EgJ\u00cej/h^\u0085E\u000a\u00e8P>\u00c9\u0089\u00b4\u0084\u00e6o\u00cb%\u009b_\u00c0\u0005!\u00d3\u00e3;}\u001c\u00d1\u0000\u00ca\u0019\u00f1@\u0088\u0006\u00ba`F\u0088\u00cfj{\u00cf\u00c6\u0084\u0012\u0012\u00ff\u00c1]\u0096\u00b6\u00d7DC\u0003\u001d'xz\u00c7\u00d5\u00a3u\u00e5\u0086\u0017\u00c5K\u00af\u00a4\u00f2\u00ce\u0098\u0089L\u0090<<\u00c6\u000d\u00f3\u0008\u00bd\u0098\u00f7\u000d&+/\u00d6I\u00f9\"\u00ac\u00022\u0097=\u001b\u000f\u00b2\u00d6\u00f4\u0017-\u007fl\u0016\u0004\u0009\u001b\u00e6\"\u00a5\u00ee\u0018r\u00fb,=\u0013\u001a'\u00bd&\u00d4r\u0094\u00e52\u00ad\u00c2\u00b2#\u00d4\u00e63\u00a1\u00b6\u00f5\u001c\\\u00e7\u00eb;\u001b\u00f5\u00a1\u00d6\u00f7\u00c1Zz\u0080\u0010\"\u00dfQ\u00d8\u0089\u0085\u00f8Z\u00ff\u00b5\$\u00d7\u00a9\u00c5\u0004CF\u00c6\u00ba\u0000\u0000\u0006n/w\u00fa\u00d0y\u0004\u0009\u0003BB\u0008lh\u0005Y\u00d7H\u000b\u00bc\u0000\u0000\u0000", 18, 87, table, 0)
      unpackBlob("v9v\u00b1\u00a2\u0099\u0093\u00a4\u0005\u0099L\u00ad\u0009\u0088\u001b\u00aaE\u00f9@\u0090\u00c9\u0080\u00d1\u00d4\u00a2\u00d0X\u00152n!\u00d1\u00a0Q\u007f\u00de\u00aa\u009d\u00e7\u0017\u00d9\u00e7Bx\u000ex >\u001d\u000d\u001b7\u0009I+\u00b2!\u009a\u00ba\u0015\u009ce\u0084\u00c1U\u00ca\u00a2\u001aQ\u00f2\u00a7\u00e7\u00efI\u001dP\u00856\u0004R\u00cb\u00ca^ehO\u0089\"\u00a3\u00c7H\u000f\u00a8\u00a9\u0096\u00bcP\u00aa\u0097\u0090\u00a9b\u009f\u001f\u00cb\u00e2G)k&9-\u0001\u001d\u00b6\u00c7s2\u00b1\u00b9\u0014K\u008a\u001b^\u0097\u000b\u00a6\u00bc\"\$d\u0087\u00e6\u0097\u00d9la\u00f8\u00b2\u00e5\u0006\u001b\u00e4\u00a0J\u0005b\u0080\u001c&,Z\u0004'\u001cr\u00ef\u00e1;\u00a8\${\u00da\u00ed<\u0019\u00a7\u0000\u0000\u0000\u0015\u0092\u000a@\u0018\u0001\u00b66\u0007CaX\u0086\u00ca\u001a8\u0095#\u00a3\u00e0\u0097W\$t\u008d*\u0082\u00db\u00ba\u000ak\u0000\u008a\u0019U\u00f6\u0017\u0013\u008aE\u0017K\u00a4\u00e7\u00b4\u00b8\u00fb\u0094\u00c2\u00e04\u00aa+\u001d6\u008c\u0006S\u0094\u000e\u0096\u0080v#P\u008ek\u00e7\"@\u00ce\u000b\u00ce9\u000a\u0009uH\u0091\u00a4\u0019\u009d\u00db\u00bc\u00fb\u000f\u00fa\u008e\u000bf\u00c2~\u00ec\u00f0\u008d\u0082\u00f6p\u00ed\u0001\u0010\u0000\u000a1rOqD\u0005\u0081X?\u008b\u0010\u00c2\u0001\u001e\u0019g\u00ad\u00fe2\u00b7u\u00ba\u00f3Z\u00edwG(w\u00b7\u00a8O\u000b\u00ee\u00b2\u00ef\u00dd\u00d6N\u00bb)\u0014\u0019\u00ec\u00cc*\u009f\u00ec8\u00c5\u00a4\u00d2\u000d1\u00964\u00b4\u00f0r\u0089:\u00fa\u0096|\u0015\u009c\u0082\u00d9\u0000\u0000\u0012\u00f0z~r\u0086)\u00f7\u0010\\\u0093h\u00c3}\u00db\u000b\u00dfn\u00de\u0017\u0017\u0006\u0082\u00fd\u0019\u00d8\u0004.\"T\u00a7;\u0084\u00c4-=\u0096\u00b2\u0093\u001dk\u001de\u0015\u00adI\u00d5\u0014\u00f3\u00e5Y\u008f\u008f\u00bc\u00ce4\u00f2@\u00a6\u0007ZS\u0000He", 47, 20, table, next)
      return table
    }

    /**
     * Decodes consecutive segments of blob into table starting at firstIndex and returns the next
     * free index, which the second blob then continues from. The first segment length comes from
     * firstLength. After that, each segment is preceded by one char whose code is its length. Each
     * char is XORed with mask XOR positionMasks[position % 7]; for example, position 8 uses
     * positionMasks[1].
     */
    private fun unpackBlob(blob: String, firstLength: Int, mask: Int, table: Array<String?>, firstIndex: Int): Int {
      var index = firstIndex
      var start = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(start, start + length).toCharArray()
        for (position in chars.indices) {
          chars[position] = (chars[position].code xor (mask xor positionMasks[position % 7])).toChar()
        }
        table[index++] = String(chars).intern()
        start += length
        // Stops as soon as the consumed length reaches the blob end, so the blob must not end with
        // a dangling length char.
        if (start >= blob.length) return index
        length = blob[start].code
        start++
      }
    }

    // Resolves an encoded string by id and caches the decoded value.
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept. The result must fall inside 0..37, or the array accesses
      // below throw.
      val slot = (id xor key xor 0xffffd0b0.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      // Throws if the slot was never filled by unpackStrings.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The offset is chosen by the low byte of the first encoded char, so it is fixed before any
      // char is changed.
      val offset = substitutionTable[chars[0].code and 0xff]
      val mixed = seed xor key
      // The low byte of seed XOR key starts the mask for even positions. Subtracting the offset
      // can go negative, so 256 is added back: a low byte of 10 with an offset of 30 gives -20,
      // which becomes 236.
      var evenMask = (mixed and 0xff) - offset
      if (evenMask < 0) {
        evenMask += 256
      }
      // Bits 8–15 of seed XOR key start the odd-position mask, wrapped into 0..255 the same way.
      var oddMask = ((mixed and 0xffff) ushr 8) - offset
      if (oddMask < 0) {
        oddMask += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenMask).toChar()
          // Infix `xor` and `and` bind left to right, so this rotates the 8-bit mask right by 3
          // and XORs in the char just decoded, then keeps the low byte. A mask of 1 becomes 32 XOR
          // the char. Each mask therefore depends on every earlier decoded char at its parity.
          evenMask = ((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddMask).toChar()
          oddMask = ((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

  override suspend fun execute(project: Project) {
    // toInt keeps only the low 32 bits of the Long. This key is shared by every decrypt call in
    // execute.
    val stringKey = 18181635254156L.toInt()
    try {
      if (!CodeWithMeAvailabilityService.isAvailable) return
      // getAndSet is atomic, so concurrent project openings cannot both pass.
      if (initiatedListening.getAndSet(true)) return
      // Pushes IdeaRdLoggerFactor onto the rd Statics for ILoggerFactory before any listening
      // starts.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // A value that is not a number yields null and is treated as if the property were unset.
      val port = System.getProperty(decrypt(-1038682308, 1038711080, stringKey))?.toIntOrNull()
      val joinLink = System.getProperty(decrypt(-1038682307, -1038709904, stringKey))
      // Relative paths resolve against the process working directory.
      val filePath = System.getProperty(decrypt(-1038682306, 1038709980, stringKey))?.let { Path.of(it).toAbsolutePath() }
      // Setting both the port and the file path is rejected. The resulting IllegalStateException
      // reaches the catch at the end and is only logged.
      check(port == null || filePath == null) { decrypt(-1038682305, 1038698766, stringKey) }
      if (port != null) {
        logger.info(decrypt(-1038682312, 1038707300, stringKey) + port + decrypt(-1038682311, -1038697156, stringKey) + joinLink)
        // When no join link property is set, a decoded default is passed instead.
        LicenseSource.getInstance(project).listen(joinLink ?: decrypt(-1038682310, 1038697906, stringKey), port)
      }
      if (filePath == null) return

      logger.info(decrypt(-1038682309, -1038707816, stringKey) + filePath)
      // An existing file is renamed to a new temp file in the same directory, then that temp file
      // is deleted, so the path is free before the link is written.
      if (filePath.exists()) {
        logger.info(filePath.toString() + decrypt(-1038682316, -1038711222, stringKey))
        val tmpFile = Files.createTempFile(filePath.parent, "", decrypt(-1038682315, -1038688715, stringKey)).absolute()
        Files.move(filePath, tmpFile, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decrypt(-1038682320, 1038695858, stringKey) + filePath + decrypt(-1038682319, 1038696411, stringKey) + tmpFile)
        Files.delete(tmpFile)
        logger.info(decrypt(-1038682318, -1038692255, stringKey) + tmpFile)
      }

      // Suspends until the settings flow emits its first non-Loading configuration.
      val lobbyConfiguration = service<CodeWithMeSystemSettings>().currentConfig.first { it !is LobbyServerConfiguration.Loading }
      when (lobbyConfiguration) {
        is LobbyServerConfiguration.Loading -> error(decrypt(-1038682331, -1038700984, stringKey))
        is LobbyServerConfiguration.Public -> {
          // The lobby URL is rewritten only when it is editable and still equals
          // DEFAULT_LOBBY_URL. An error is logged first.
          if (lobbyConfiguration.url.isEditable) {
            if (lobbyConfiguration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              logger.error(decrypt(-1038682328, 1038686139, stringKey))
              service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(decrypt(-1038682332, -1038698615, stringKey)))
            }
          }
          // Reads from the same configuration snapshot taken above.
          val serverURL = lobbyConfiguration.url.serverURL
          logger.info(decrypt(-1038682330, 1038684369, stringKey) + serverURL)
          // Suspends on the CompletionStage until the join link is created. A failed stage throws
          // here and ends up in the catch below.
          val session = LicenseSource.getInstance(project).createJoinLink().toCompletableFuture().await()
          logger.info(decrypt(-1038682329, -1038712723, stringKey) + session + decrypt(-1038682336, 1038692266, stringKey) + filePath)
          // Writes the session's toString form, creating the file or replacing its contents.
          filePath.writeText(session.toString())
          logger.info(decrypt(-1038682334, -1038691455, stringKey) + session + decrypt(-1038682333, 1038689787, stringKey) + filePath)
        }
        is LobbyServerConfiguration.Enterprise -> error(decrypt(-1038682321, 1038700582, stringKey))
        is LobbyServerConfiguration.Disabled -> error(decrypt(-1038682322, 1038701962, stringKey))
      }
    }
    catch (t: Throwable) {
      // Catches every Throwable from the steps above, including the error(...) calls in the
      // Enterprise and Disabled branches. Each is logged with its message and stack trace, and
      // execute returns normally.
      Logger.getInstance(javaClass).error(decrypt(-1038682340, -1038698203, stringKey) + t.message, t)
    }
  }
}
