// Stand-in for the licensing parts: no key is valid and no certificate chain is trusted.
package com.jetbrains.codeWithMe.licensing

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

class LicenseKey(private val key: String) {
  fun isInvalidFor(productCode: String): Boolean = true
}

class CertificateChain(val certificate: X509Certificate)

class CertificateChainValidator(private val trustedCertificates: List<ByteArray>) {
  fun validate(signature: ByteArray, chain: List<ByteArray>, checkValidityAtCurrentDate: Boolean): CertificateChain =
    throw CertificateException("no certificate chain is trusted")
}

class CertificateChainVerifier(private val trustedCertificates: List<ByteArray>) {
  fun getCustomCert(certificate: ByteArray, intermediates: Collection<ByteArray>, checkValidityAtCurrentDate: Boolean): CertificateChain =
    throw CertificateException("no certificate chain is trusted")
}
