/*
 * Declares a CertificateException subtype that carries only the caller's message and adds no
 * state.
 */
package one.me.sdk.net.ssl.tm.internal

import java.security.cert.CertificateException

class `ChainStrengthChecker$InvalidCertPkLengthException`(message: String) : CertificateException(message)
