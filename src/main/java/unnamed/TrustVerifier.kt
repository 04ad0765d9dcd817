package unnamed

import android.os.SystemClock
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.PKIXRevocationChecker
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

typealias Logs = AppLog

/** A trust manager that is told the host it checks for on the current thread. */
interface HostnameAware {
    fun setHostname(hostname: String?)

    fun clearHostname(hostname: String?)
}

/** The monotonic clock, in milliseconds, that check timings are taken on. */
class ElapsedClock {
    fun now(): Long = SystemClock.elapsedRealtime()
}

/**
 * Runs a chain check on the primary trust manager and, when that one refuses the chain, on the
 * fallback; a chain that both refuse fails with the primary's error. A chain that passes is checked
 * for revocation when OCSP or CRL validation is on, against the owner's accepted issuers.
 */
class TrustVerifier(
    private val owner: X509TrustManager,
    private val performOCSPValidation: Boolean,
    private val performCRLValidation: Boolean,
) {
    fun <T> verify(client: Boolean, chain: Array<X509Certificate>?, hostname: String?, primary: () -> T, fallback: () -> T): T {
        val result = try {
            primary()
        } catch (primaryError: CertificateException) {
            try {
                fallback()
            } catch (fallbackError: CertificateException) {
                primaryError.addSuppressed(fallbackError)
                Logs.warn(TAG, "${if (client) "client" else "server"} chain refused, host=$hostname: $primaryError")
                throw primaryError
            }
        }
        if (chain != null && (performOCSPValidation || performCRLValidation)) checkRevocation(chain)
        return result
    }

    private fun checkRevocation(chain: Array<X509Certificate>) {
        val validator = CertPathValidator.getInstance("PKIX")
        val checker = validator.revocationChecker as PKIXRevocationChecker
        // Only one of the two: that one alone, with no fallback to the other.
        checker.options = when {
            !performCRLValidation -> setOf(PKIXRevocationChecker.Option.NO_FALLBACK)
            !performOCSPValidation -> setOf(PKIXRevocationChecker.Option.PREFER_CRLS, PKIXRevocationChecker.Option.NO_FALLBACK)
            else -> emptySet()
        }
        val params = PKIXParameters(owner.acceptedIssuers.map { TrustAnchor(it, null) }.toSet())
        params.addCertPathChecker(checker)
        try {
            validator.validate(CertificateFactory.getInstance("X.509").generateCertPath(chain.toList()), params)
        } catch (e: Exception) {
            throw CertificateException("revocation check failed", e)
        }
    }

    private companion object {
        const val TAG = "TrustVerifier"
    }
}
