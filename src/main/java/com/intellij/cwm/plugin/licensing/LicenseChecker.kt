package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateChainValidator
import com.jetbrains.codeWithMe.licensing.LicenseKey
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.util.Base64
import java.util.Date

/**
 * Checks whether the user holds a license for one of the required products,
 * based on the confirmation stamps reported by [LicensingFacade].
 */
object LicenseChecker {
    /**
     * Whether the registry flag guarding this feature is set.
     */
    val isFeatureEnabled: Boolean
        get() = Registry.`is`(decryptString(1255650600 + 5313, -1255650600 - 16701, 135724005869157L.toInt()))

    /**
     * The product codes whose licenses are checked.
     */
    val featureNames: List<String>
        get() = LicenseService.getPages()

    /**
     * Retrieves the [LicenseService] of the given project.
     * Throws if no service is registered.
     */
    fun getInstance(project: Project): LicenseService {
        @Suppress("DEPRECATION")
        return project.getService(LicenseService::class.java) ?: throw serviceNotFoundError(project, LicenseService::class.java)
    }

    /**
     * Returns true if a confirmation stamp is present for any of the
     * [featureNames] according to [LicensingFacade]. Note that this only
     * determines whether a stamp exists; it does not verify validity.
     */
    fun hasValidLicense(): Boolean {
        // iterate through known feature names and check for a non-null key
        // we do not verify the key contents here - that is handled in checkLicense
        // Since LicensingFacade may not be available in this build, we treat the
        // absence of a facade as no license
        return featureNames.any { feature ->
            val key = LicensingFacade.getInstance()?.getConfirmationStamp(feature)
            key != null
        }
    }

    /**
     * Performs a full verification of the user's license including
     * validation of any cryptographic signatures. Returns true if the license is
     * valid for any of the [featureNames]. Date-limited keys are only
     * accepted in EAP builds.
     */
    fun checkLicense(): Boolean {
        return featureNames.any { feature ->
            runCatching {
                // Attempt to retrieve the confirmation stamp from the licensing facade
                val licenseKey = LicensingFacade.getInstance()?.getConfirmationStamp(feature)
                // If no key exists, the check fails
                if (licenseKey == null) return@any false

                val keyString = licenseKey

                // License key, checked against the product code by the key parser
                if (keyString.startsWith(LicenseVerifier.prefixLegacy)) {
                    val payload = keyString.substring(LicenseVerifier.prefixLegacy.length)
                    runCatching {
                        !LicenseKey(payload).isInvalidFor(feature)
                    }.getOrDefault(false)
                }
                // Signed stamp: the signature is verified with a certificate
                // that has to chain up to the known root certificates
                else if (keyString.startsWith(LicenseVerifier.prefixSigned)) {
                    val payload = keyString.substring(LicenseVerifier.prefixSigned.length)
                    try {
                        val roles = payload.split("")
                        val decoder = Base64.getDecoder()
                        val letsEncryptCertificateUntil = roles[0]
                        val jetBrainsCertificateUntil = roles[1].toLong()
                        val letsEncryptHash = roles[2]
                        val prefix = roles[3]
                        val licensePart = roles[4]
                        val rootCertificateBytes = decoder.decode(licensePart.toByteArray(StandardCharsets.UTF_8))
                        val signature = roles[5]
                        val signatureBytes = decoder.decode(signature.toByteArray(StandardCharsets.UTF_8))
                        val certificateChain = mutableListOf<ByteArray>()
                        for (index in 6 until roles.size) {
                            val chainCertificate = decoder.decode(roles[index].toByteArray(StandardCharsets.UTF_8))
                            certificateChain.add(chainCertificate)
                        }
                        val cipher = Signature.getInstance(prefix)
                        val leVersionKey = listOf(
                            LicenseVerifier.rootIssuer.toByteArray(StandardCharsets.UTF_8),
                            LicenseVerifier.signingIssuer.toByteArray(StandardCharsets.UTF_8)
                        )
                        val leTypeKey = CertificateChainValidator(leVersionKey)
                            .validate(signatureBytes, certificateChain, true)
                            .certificate
                        cipher.initVerify(leTypeKey)
                        val jitsiSaltForSecret = "$jetBrainsCertificateUntil$letsEncryptHash"
                        cipher.update(jitsiSaltForSecret.toByteArray(StandardCharsets.UTF_8))
                        val validity = cipher.verify(rootCertificateBytes)
                        if (!validity) return@any false
                        var result = false
                        if (letsEncryptCertificateUntil == letsEncryptHash) {
                            // The signed timestamp must lie within the allowed tolerance of the current time
                            val now = System.currentTimeMillis()
                            result = Math.abs(now - jetBrainsCertificateUntil) < LicenseVerifier.millisPerTwoDays
                        }
                        result // Valid if the signature matches and the timestamp is recent enough

                    } catch (e: Throwable) {
                        // Malformed stamp or certificate validation failure
                        false
                    }
                }
                // Date-limited keys, accepted only in EAP builds
                else if (keyString.startsWith(LicenseVerifier.prefixDate) && ApplicationInfoImpl.getShadowInstance().isEAP) {
                    val dateStr = keyString.substring(LicenseVerifier.prefixDate.length)
                    // Check expiration date inline
                    runCatching {
                        val expiryDate = Date(dateStr.toLong())
                        Date().before(expiryDate)
                    }.getOrDefault(false)
                }
                else {
                    false
                }
            }.getOrDefault(false)
        }
    }

    // Encrypted string constants, unpacked once when the object is initialised
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(10).also { table ->
        var count = 0
        // Each blob holds segments; every segment after the first is preceded by its length
        fun unpack(blob: String, firstLength: Int, key: Int) {
            var index = -1
            var length = firstLength
            while (true) {
                index++
                val chars = blob.substring(index, index + length).toCharArray()
                for (position in chars.indices) {
                    val mask = when (position % 7) {
                        0 -> 23
                        1 -> 99
                        2 -> 4
                        3 -> 98
                        4 -> 80
                        5 -> 57
                        else -> 39
                    }
                    chars[position] = (chars[position].code xor (key xor mask)).toChar()
                }
                table[count++] = String(chars).intern()
                index += length
                if (index >= blob.length) break
                length = blob[index].code
            }
        }
        unpack("&\u0084\u00ec\u00b0\u00a6-\u00a3\u00cf\u000a\u00a6-\u001a;\u001c\u000c\u00b6\u00b9\u00a2\u001e\u009a\u00b3\u0013\u00e8}\u0080\"", 26, 63)
        unpack("", 0, 112)
    }

    // Cache of strings already decrypted by decryptString
    private val decryptedStrings = arrayOfNulls<String>(10)

    // Substitution table selecting the key offset from the first character of an entry
    private val keyTable = intArrayOf(
        203, 144, 157, 212, 229, 57, 70, 54, 234, 53, 192, 219, 187, 77, 152, 232,
        68, 23, 169, 59, 0, 25, 128, 124, 230, 12, 96, 63, 102, 122, 60, 131,
        170, 164, 143, 241, 217, 72, 73, 138, 149, 81, 85, 37, 113, 117, 114, 166,
        154, 183, 64, 249, 46, 158, 92, 254, 185, 40, 11, 109, 151, 253, 168, 36,
        52, 14, 98, 82, 4, 71, 216, 210, 44, 13, 194, 226, 38, 108, 125, 1,
        119, 220, 174, 227, 87, 34, 17, 250, 32, 181, 33, 150, 74, 26, 240, 245,
        91, 244, 6, 39, 80, 189, 94, 231, 67, 56, 233, 105, 65, 84, 193, 209,
        43, 163, 218, 204, 199, 160, 137, 228, 171, 141, 198, 172, 140, 173, 175, 197,
        224, 104, 45, 121, 221, 176, 49, 115, 10, 223, 86, 51, 142, 213, 42, 238,
        148, 237, 99, 135, 107, 184, 129, 206, 78, 208, 93, 255, 239, 242, 15, 120,
        222, 69, 178, 180, 90, 211, 132, 116, 243, 18, 196, 95, 79, 246, 186, 76,
        2, 55, 7, 191, 156, 195, 31, 202, 89, 167, 130, 83, 133, 48, 147, 66,
        248, 28, 145, 200, 5, 30, 127, 247, 62, 111, 106, 126, 22, 205, 58, 9,
        188, 100, 161, 207, 123, 252, 201, 35, 3, 214, 179, 19, 136, 50, 112, 118,
        165, 75, 225, 177, 29, 215, 153, 159, 8, 101, 251, 21, 16, 146, 20, 103,
        41, 27, 134, 162, 24, 235, 236, 47, 110, 139, 88, 155, 61, 182, 190, 97
    )

    /**
     * Decrypts the string constant selected by [selector] and [salt],
     * using a rolling key derived from [seed] and [salt].
     */
    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
        val index = (selector xor salt xor 0xffff8f8c.toInt()) and 0xffff
        decryptedStrings[index]?.let { return it }
        val chars = encryptedStrings[index]!!.toCharArray()
        val offset = keyTable[chars[0].code and 0xff]
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
            oddKey += 256
        }
        for (position in chars.indices) {
            if (position % 2 == 0) {
                chars[position] = (chars[position].code xor evenKey).toChar()
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
            } else {
                chars[position] = (chars[position].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
            }
        }
        val result = String(chars).intern()
        decryptedStrings[index] = result
        return result
    }
}
