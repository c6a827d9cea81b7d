/*
 * Checks whether the IDE holds a valid license for a product and, on request, opens a licensing
 * action with a message. hasValidLicense reads a confirmation stamp from LicensingFacade and sends
 * it to one of three checks by prefix: a signed license key, a signed server stamp checked against
 * a certificate chain, or a plain expiry time that counts only on EAP builds. Prefixes, issuers,
 * the product code and action ids come from an encoded string table that is unpacked and decoded
 * while the object initializes. Every check runs inside runSafely, so any exception yields false
 * instead of propagating.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateChainVerifier
import com.jetbrains.codeWithMe.licensing.LicenseKey
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

object LicenseVerifier {
    fun hasLicense(productCode: String): Boolean =
        if (prefixDate != null) {
            getLicensingFacade()?.getConfirmationStamp(productCode) != null
        } else {
            false
        }

    /**
     * A stamp matching none of the three prefixes, or a missing facade or stamp, gives false.
     */
    fun hasValidLicense(productCode: String): Boolean =
        runSafely {
            prefixDate ?: return@runSafely false
            val licensingFacade = getLicensingFacade() ?: return@runSafely false
            val serverStamp = licensingFacade.getConfirmationStamp(productCode) ?: return@runSafely false
            when {
                serverStamp.startsWith(PREFIX_SIGNED) -> {
                    val licenseKey = serverStamp.removePrefix(PREFIX_SIGNED)
                    isKeyValid(licenseKey, productCode)
                }
                serverStamp.startsWith(PREFIX_LEGACY) -> {
                    val serverStampStripped = serverStamp.removePrefix(PREFIX_LEGACY)
                    isServerStampValid(serverStampStripped)
                }
                serverStamp.startsWith(PREFIX_DATE) -> {
                    // Date-based stamps are only honoured on EAP builds.
                    ApplicationInfoImpl.getShadowInstance().isEAP &&
                        isNotExpired(serverStamp.removePrefix(PREFIX_DATE))
                }
                else -> false
            }
        }

    /**
     * LicenseKey does the parsing and the product check; a key it cannot parse throws, and
     * runSafely turns that into false.
     */
    fun isKeyValid(key: String, productCode: String): Boolean =
        runSafely {
            !LicenseKey(key).isInvalidFor(productCode)
        }

    /**
     * The argument is read as epoch milliseconds; text that is not a number throws
     * NumberFormatException and so gives false.
     */
    fun isNotExpired(expirationTime: String): Boolean =
        runSafely {
            val date = Date(expirationTime.toLong())
            Date().before(date)
        }

    /**
     * Fields 0 to 5 are fixed (product code, expiry, license ids, signature algorithm name,
     * signature, certificate) and any further fields are intermediate certificates. Too few fields
     * make an index throw, which gives false.
     */
    fun isServerStampValid(serverStamp: String): Boolean =
        runSafely {
            val stampAttributes = serverStamp.split("")
            val base64Decoder = Base64.getDecoder()

            val productCode = stampAttributes[0]
            val validUntilMs = stampAttributes[1].toLong()
            val licenseIds = stampAttributes[2]
            val confirmationCode = stampAttributes[3]
            val signatureEncoded = base64Decoder.decode(stampAttributes[4].toByteArray())
            val certEncoded = base64Decoder.decode(stampAttributes[5].toByteArray())

            val intermediateCerts = stampAttributes.drop(6)
                .map { base64Decoder.decode(it.toByteArray()) }

            // The algorithm comes from the stamp itself, so an unknown name throws
            // NoSuchAlgorithmException and gives false.
            val verificationInstance = Signature.getInstance(confirmationCode)

            // The leaf certificate must chain to the two trusted issuers and, with true, be valid
            // at the current date.
            val certificateCustom = buildCertificate(certEncoded, intermediateCerts, true)
            verificationInstance.initVerify(certificateCustom)

            val allData = validUntilMs.toString() + "" + licenseIds
            verificationInstance.update(allData.toByteArray())

            // All three conditions must hold. Math.abs bounds the age both ways: a stamp one day
            // old differs by 86,400,000 ms and passes, one three days old differs by 259,200,000
            // ms and fails, and so does one three days in the future.
            verificationInstance.verify(signatureEncoded) && productCode == licenseIds &&
                Math.abs(System.currentTimeMillis() - validUntilMs) < MILLIS_PER_TWO_DAYS
        }

    /**
     * CertificateChainVerifier is built fresh on each call with both issuer strings as UTF-8
     * bytes; any chain or validity failure surfaces as its exception.
     */
    fun buildCertificate(certBytes: ByteArray, intermediateCertsBytes: Collection<ByteArray>, checkValidityAtCurrentDate: Boolean): X509Certificate {
        val trustedCerts = listOf(ROOT_ISSUER, SIGNING_ISSUER).map { it.toByteArray(StandardCharsets.UTF_8) }
        val certificateFactory = CertificateChainVerifier(trustedCerts)
        val certificateRef = certificateFactory.getCustomCert(certBytes, intermediateCertsBytes, checkValidityAtCurrentDate)
        return certificateRef.certificate
    }

    fun showNotification(message: String?) {
        if (prefixDate == null) return

        val application = ApplicationManager.getApplication() ?: return
        // The action runs later on the UI thread in a non-modal state. With no application
        // instance nothing happens.
        application.invokeLater(
            { runLicenseAction(PRODUCT_CODE, message) },
            ModalityState.nonModal(),
        )
    }

    private fun runLicenseAction(productCode: String, message: String?) {
        val actionManager = ActionManager.getInstance() ?: return
        // The second action id is only tried when the first lookup returns null.
        val action = actionManager.getAction(decodeString(1459071240 + 26763, -1459071240 - 31314, 100082787032246L.toInt()))
            ?: actionManager.getAction(decodeString(1459071240 + 26760, 1459071240 + 26487, 100082787032246L.toInt()))
            ?: return
        val event = AnActionEvent.createFromDataContext(
            "",
            Presentation(),
            createDataContext(productCode, message),
        )
        // The action is invoked directly rather than through the action system, so it only sees
        // the data from createDataContext.
        action.actionPerformed(event)
    }

    /**
     * Answers exactly two data keys, with the message and the product code. Every other key
     * returns null.
     */
    private fun createDataContext(productCode: String, message: String?): DataContext = DataContext { dataId ->
        when (dataId) {
            decodeString(-1264956570 + 58305, -1264825500 - 59307, 6033164149253L.toInt()) -> message
            decodeString(-1264956570 + 58302, -1264956570 + 52489, 6033164149253L.toInt()) -> productCode
            else -> null
        }
    }

    private fun getLicensingFacade(): LicensingFacade? = LicensingFacade.getInstance()

    /**
     * Inline, so the lambda's labelled returns exit only the lambda and the catch covers
     * everything thrown inside it.
     */
    inline fun runSafely(action: () -> Boolean): Boolean =
        runCatching { action() }.getOrElse { false }

    // Per-position XOR key used when unpacking the string table.
    private val PACK_KEY = intArrayOf(71, 73, 48, 27, 48, 118, 53)

    /**
     * A 256-entry byte table. decodeString indexes it with the low byte of the first encoded char
     * to get the offset subtracted from both keys.
     */
    private val KEY_TABLE = intArrayOf(
        157, 244, 246, 139, 232, 107, 183, 4, 44, 179, 101, 43, 254, 149, 255, 106,
        154, 13, 230, 138, 137, 57, 121, 128, 205, 142, 48, 0, 192, 251, 237, 143,
        132, 97, 89, 235, 95, 163, 203, 219, 17, 30, 134, 147, 1, 210, 122, 27,
        3, 201, 136, 12, 168, 59, 123, 92, 20, 202, 93, 216, 191, 112, 188, 243,
        150, 6, 88, 58, 227, 29, 37, 221, 222, 28, 156, 195, 249, 80, 86, 96,
        87, 75, 2, 73, 236, 69, 133, 140, 22, 102, 196, 145, 170, 39, 55, 241,
        103, 5, 56, 83, 224, 16, 148, 215, 99, 15, 247, 47, 155, 159, 32, 82,
        79, 50, 174, 115, 114, 186, 10, 176, 207, 100, 180, 250, 213, 185, 206, 46,
        120, 212, 151, 181, 111, 144, 105, 197, 173, 21, 127, 31, 23, 9, 225, 98,
        68, 164, 187, 81, 130, 226, 153, 74, 166, 52, 160, 131, 70, 63, 234, 178,
        90, 158, 109, 118, 228, 204, 240, 217, 231, 162, 253, 64, 233, 8, 117, 53,
        67, 65, 209, 7, 223, 239, 245, 211, 208, 41, 78, 42, 238, 135, 119, 24,
        184, 84, 34, 36, 110, 66, 108, 220, 19, 124, 242, 252, 33, 60, 214, 167,
        198, 35, 165, 126, 190, 189, 77, 125, 141, 26, 85, 91, 38, 218, 248, 161,
        62, 94, 25, 175, 45, 200, 172, 146, 18, 152, 11, 14, 171, 129, 182, 116,
        51, 72, 54, 169, 229, 76, 71, 49, 113, 193, 104, 61, 194, 40, 177, 199
    )

    /**
     * Property initializers run in declaration order. PACK_KEY, KEY_TABLE, ENCODED_STRINGS and
     * STRING_CACHE must stay above the decoded constants below, or decodeString would read
     * uninitialized arrays while the object loads.
     */
    private val ENCODED_STRINGS: Array<String?> = unpackStrings()

    /**
     * One slot per table entry, filled lazily by decodeString.
     */
    private val STRING_CACHE: Array<String?> = arrayOfNulls(ENCODED_STRINGS.size)

    private val PREFIX_SIGNED: String = decodeString(42859890 - 10092, 42859890 - 24594, 38474359888680L.toInt())
    private val PREFIX_LEGACY: String = decodeString(42859890 - 10091, -42859890 - -3346, 38474359888680L.toInt())
    private val PRODUCT_CODE: String = decodeString(42859890 - 10087, 42859890 - 22919, 38474359888680L.toInt())
    private val ROOT_ISSUER: String = decodeString(42859890 - 10094, 42859890 - 19804, 38474359888680L.toInt())
    private val SIGNING_ISSUER: String = decodeString(42859890 - 10093, 42859890 - 2034, 38474359888680L.toInt())
    private val PREFIX_DATE: String = decodeString(42859890 - 10098, -42859890 - -2929, 38474359888680L.toInt())

    private const val MILLIS_PER_SECOND: Long = 1000
    private const val MILLIS_PER_MINUTE: Long = MILLIS_PER_SECOND * 60
    private const val MILLIS_PER_HOUR: Long = MILLIS_PER_MINUTE * 60
    /**
     * 1000 × 60 × 60 × 48 = 172,800,000 ms.
     */
    private const val MILLIS_PER_TWO_DAYS: Long = MILLIS_PER_HOUR * 48

    // Splits the packed blocks into the encoded string table.
    private fun unpackStrings(): Array<String?> {
        // The table size is fixed. If the two blocks together yield more chunks than this,
        // unpackBlock throws during initialization.
        val strings = arrayOfNulls<String>(29)
        val count = unpackBlock("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u000c\u00c2'>,\u00d7\u0088\u0087Q\u0096\u00a0\u00ce\u00a4\u0008\u0001\u00fbo\u0005\u00cbm\u00daD\u0000\u0000", 0, 100, strings, 0)
        // The first block's returned count is the start slot for the second, so entries fill the
        // array contiguously.
        unpackBlock("@\u009c\u00d9\u00e1\u00e2\u00ba\u00d8\u008ay\u00de\u00e2\u000e;\u00b5%\u00bd\u00eb\u0000\u0090\u00c1Io\u00b9\u00bf@\u00f4\u0005\"O\u0091\u00d1\u00ee\u000c*\u0011\u000aG\u00c0\u009d\u00ad\u00cb\u00d8\u00f2b\u0086\u000f\u001dk\u00ec\u0008\u001ct6\u00f6\u00aaS\u0005nO+[\u0005\u00ca\u008b\u00de\u00f1\u00f9\u0007D\u00f7\u00ce|\u001f\u00b6\u00fd\u0005\u00cc\u00c6\u00c5\u00daV", 11, 82, strings, count)
        return strings
    }

    // Each block is a chain of chunks, each followed by the length of the next one.
    private fun unpackBlock(blob: String, firstLength: Int, xorKey: Int, target: Array<String?>, start: Int): Int {
        // Chunks go into consecutive slots from start, and the returned value is the next free
        // slot.
        var count = start
        var length = firstLength
        var index = -1
        while (true) {
            // The increment steps past the length char read at the end of the previous pass. For
            // example, a length of 3 takes chars 0..2, reads the next length at 3 and starts the
            // next chunk at 4.
            index++
            val chars = blob.substring(index, index + length).toCharArray()
            for (j in chars.indices) {
                // The mask cycles through PACK_KEY every 7 chars and is combined with the
                // per-block key.
                chars[j] = (chars[j].code xor (xorKey xor PACK_KEY[j % 7])).toChar()
            }
            target[count++] = String(chars).intern()
            index += length
            if (index >= blob.length) return count
            length = blob[index].code
        }
    }

    // Decodes one entry of the string table and caches the result.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
        // The slot is masked to 16 bits. A slot outside the table size throws an index exception.
        val slot = (index xor key xor 0xd34) and 0xffff
        STRING_CACHE[slot]?.let { return it }
        // Decoding works on a copy, so the encoded table is never changed.
        val chars = ENCODED_STRINGS[slot]!!.toCharArray()
        val offset = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        // Wraps a negative difference into 0..255. For example, a key byte of 10 with an offset of
        // 30 gives -20, which becomes 236.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate running keys. Each is advanced after every char it
        // decodes, so a char's key depends on all earlier chars at the same parity.
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // The rotate and mask turn the key into a byte rotated right by 3, so 0x01 becomes
                // 0x20, and then XOR in the decoded char.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        val decoded = String(chars).intern()
        STRING_CACHE[slot] = decoded
        return decoded
    }

    @JvmStatic
    fun getProductCode(): String {
        return PRODUCT_CODE
    }

    @JvmStatic
    val rootIssuer: String get() {
        return ROOT_ISSUER
    }

    @JvmStatic
    val signingIssuer: String get() {
        return SIGNING_ISSUER
    }

    @JvmStatic
    val millisPerTwoDays: Long get() {
        return MILLIS_PER_TWO_DAYS
    }

    @JvmStatic
    val prefixSigned: String get() {
        return PREFIX_SIGNED
    }

    @JvmStatic
    val prefixLegacy: String get() {
        return PREFIX_LEGACY
    }

    @JvmStatic
    val prefixDate: String get() {
        return PREFIX_DATE
    }
}
