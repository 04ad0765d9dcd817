/*
 * Declares a CertificateException subtype holding just the given message, with no extra fields.
 */
package one.me.sdk.net.ssl.tm.internal

import java.security.cert.CertificateException

class `ChainStrengthChecker$InvalidCertSigAlgorithmException`(message: String) : CertificateException(message)
