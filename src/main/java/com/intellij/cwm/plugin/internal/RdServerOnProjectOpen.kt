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
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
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
    private val decryptedStrings = arrayOfNulls<String>(38)

    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    private val initiatedListening = AtomicBoolean(false)
    @JvmField
    val listenOnProjectOpenPortProperty = decrypt(-1090865102, -1090848855, 3243791181985L.toInt())
    @JvmField
    val listenOnInterfaceProperty = decrypt(-1090865099, 1090876093, 3243791181985L.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty = decrypt(-1090865100, -1090878340, 3243791181985L.toInt())

    // The string table is stored as two blobs of length-prefixed, masked segments.
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(38)
      val next = unpackBlob("", 43, 87, table, 0)
      unpackBlob("", 28, 20, table, next)
      return table
    }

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
        if (start >= blob.length) return index
        length = blob[start].code
        start++
      }
    }

    // Resolves an encoded string by id and caches the decoded value.
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0xffffd0b0.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val offset = substitutionTable[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenMask = (mixed and 0xff) - offset
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - offset
      if (oddMask < 0) {
        oddMask += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenMask).toChar()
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
    val stringKey = 18181635254156L.toInt()
    try {
      if (!CodeWithMeAvailabilityService.isAvailable) return
      if (initiatedListening.getAndSet(true)) return
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      val port = System.getProperty(decrypt(-1038682308, 1038711080, stringKey))?.toIntOrNull()
      val joinLink = System.getProperty(decrypt(-1038682307, -1038709904, stringKey))
      val filePath = System.getProperty(decrypt(-1038682306, 1038709980, stringKey))?.let { Path.of(it).toAbsolutePath() }
      check(port == null || filePath == null) { decrypt(-1038682305, 1038698766, stringKey) }
      if (port != null) {
        logger.info(decrypt(-1038682312, 1038707300, stringKey) + port + decrypt(-1038682311, -1038697156, stringKey) + joinLink)
        LicenseSource.getInstance(project).listen(joinLink ?: decrypt(-1038682310, 1038697906, stringKey), port)
      }
      if (filePath == null) return

      logger.info(decrypt(-1038682309, -1038707816, stringKey) + filePath)
      if (filePath.exists()) {
        logger.info(filePath.toString() + decrypt(-1038682316, -1038711222, stringKey))
        val tmpFile = Files.createTempFile(filePath.parent, "", decrypt(-1038682315, -1038688715, stringKey)).absolute()
        Files.move(filePath, tmpFile)
        logger.info(decrypt(-1038682320, 1038695858, stringKey) + filePath + decrypt(-1038682319, 1038696411, stringKey) + tmpFile)
        Files.delete(tmpFile)
        logger.info(decrypt(-1038682318, -1038692255, stringKey) + tmpFile)
      }

      val lobbyConfiguration = service<CodeWithMeSystemSettings>().currentConfig.first { it !is LobbyServerConfiguration.Loading }
      when (lobbyConfiguration) {
        is LobbyServerConfiguration.Loading -> error(decrypt(-1038682331, -1038700984, stringKey))
        is LobbyServerConfiguration.Public -> {
          if (lobbyConfiguration.url.isEditable) {
            if (lobbyConfiguration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              logger.error(decrypt(-1038682328, 1038686139, stringKey))
              service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(decrypt(-1038682332, -1038698615, stringKey)))
            }
          }
          val serverURL = lobbyConfiguration.url.serverURL
          logger.info(decrypt(-1038682330, 1038684369, stringKey) + serverURL)
          val session = LicenseSource.getInstance(project).createJoinLink().toCompletableFuture().get(1, TimeUnit.MINUTES)
          logger.info(decrypt(-1038682329, -1038712723, stringKey) + session + decrypt(-1038682336, 1038692266, stringKey) + filePath)
          val str = session.toString()
          filePath.writeText(str)
          logger.info(decrypt(-1038682334, -1038691455, stringKey) + session + decrypt(-1038682333, 1038689787, stringKey) + filePath)
        }
        is LobbyServerConfiguration.Enterprise -> error(decrypt(-1038682321, 1038700582, stringKey))
        is LobbyServerConfiguration.Disabled -> error(decrypt(-1038682322, 1038701962, stringKey))
      }
    }
    catch (t: Throwable) {
      Logger.getInstance(javaClass).error(decrypt(-1038682340, -1038698203, stringKey) + t.message, t)
    }
  }
}
