/*
 * Declares a CertificateException whose fixed message about unmatched subjectAltNames ends with
 * the given host.
 */
package one.me.sdk.net.ssl.tm.internal

import java.security.cert.CertificateException

class `HostnameVerifier$NoSubjectAltNamesCertificateException`(host: String) : CertificateException("No subjectAltNames on the certificate match, host=$host")
