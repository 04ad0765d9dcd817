/*
 * Acts as an X509ExtendedTrustManager that sends every client and server chain check through
 * TrustVerifier, handing it a check on a primary trust manager and another on a fallback one. The
 * primary manager always uses the system default store. The fallback uses the AndroidCAStore key
 * store when sleepForCrlLock is set, and the default store otherwise. Overloads that take a
 * hostname go through X509TrustManagerExtensions wrappers instead. The hostname comes from the
 * handshake session's peer host, or else from a per-thread value that callers manage through
 * setHostname and clearHostname. All managers are created lazily on first use, and server checks
 * log their entry and elapsed time at VERBOSE.
 */
package one.me.net.ssl.common.internal

import android.net.http.X509TrustManagerExtensions
import android.os.Build

import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

import unnamed.Durations
import unnamed.ElapsedClock
import unnamed.HostnameAware
import unnamed.LogLevel
import unnamed.Logger
import unnamed.Logs
import unnamed.TrustVerifier

class MaxExtendedTrustManager(
	sleepForCrlLock: Boolean,
	performOCSPValidation: Boolean,
	performCRLValidation: Boolean
) : X509ExtendedTrustManager(), HostnameAware {

	/**
	 * Source of the start and end timestamps that elapsedSince turns into the logged duration.
	 */
	private val clock = ElapsedClock()

	/**
	 * The identity hash in the tag keeps log lines from separate instances apart.
	 */
	private val logTag = "${MaxExtendedTrustManager::class.java.name}#${Integer.toHexString(System.identityHashCode(this))}"

	/**
	 * Passing null to the factory's init makes it use the system default trust store.
	 */
	private val primaryTrustManagerLazy: Lazy<X509ExtendedTrustManager> = lazy { loadTrustManager(null) }
	private val fallbackTrustManagerLazy: Lazy<X509ExtendedTrustManager> = lazy {
		// KeyStore.load(null) must run before the store can be used; when the flag is false, this
		// is a second, separate manager over the default store.
		loadTrustManager(if (sleepForCrlLock) KeyStore.getInstance("AndroidCAStore").apply { load(null) } else null)
	}

	// Platform extensions used for the hostname-aware checks
	private val primaryExtensionsLazy: Lazy<X509TrustManagerExtensions> =
		lazy { X509TrustManagerExtensions(getPrimaryTrustManager()) }
	/**
	 * Wraps the fallback manager so hostname-aware server checks have a second path too.
	 */
	private val fallbackExtensionsLazy: Lazy<X509TrustManagerExtensions> =
		lazy { X509TrustManagerExtensions(getFallbackTrustManager()) }

	/**
	 * Per-thread, so concurrent handshakes on different threads never see each other's hostname.
	 */
	private val hostnameHolder = ThreadLocal<String?>()

	// Runs the primary check and falls back to the second one
	private val verifier = TrustVerifier(
		this,
		performOCSPValidation,
		performCRLValidation
	)

	/**
	 * With no socket or engine, the hostname comes only from the thread-local value; true is
	 * passed for client checks and false for server ones.
	 */
	override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
		val hostname = getHostname()
		verifier.verify(
			true,
			chain,
			hostname,
			{ getPrimaryTrustManager().checkClientTrusted(chain, authType) },
			{ getFallbackTrustManager().checkClientTrusted(chain, authType) }
		)
	}

	override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {
		// A plain non-SSL socket, or a session not yet available, yields null here, so the
		// thread-local hostname is used instead.
		val hostname = (socket as? SSLSocket)?.handshakeSession?.peerHost ?: getHostname()
		verifier.verify(
			true,
			chain,
			hostname,
			{ getPrimaryTrustManager().checkClientTrusted(chain, authType, socket) },
			{ getFallbackTrustManager().checkClientTrusted(chain, authType, socket) }
		)
	}

	override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {
		val hostname = engine?.handshakeSession?.peerHost ?: getHostname()
		verifier.verify(
			true,
			chain,
			hostname,
			{ getPrimaryTrustManager().checkClientTrusted(chain, authType, engine) },
			{ getFallbackTrustManager().checkClientTrusted(chain, authType, engine) }
		)
	}

	/**
	 * The log text is built only when a logger exists and accepts VERBOSE. If verify throws, the
	 * exception propagates and no exit line is written.
	 */
	override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {
		val logLevel = LogLevel.VERBOSE
		val hostname = (socket as? SSLSocket)?.handshakeSession?.peerHost ?: getHostname()

		val logger = Logs.logger
		if (logger != null && logger.isLoggable(logLevel)) {
			Logger.log(logger, logLevel, logTag, "checkServerTrusted_s -> chain=${chain?.size} $authType|host=$hostname")
		}

		// Taken after the entry log, so the logged duration covers only the verification.
		val start = clock.now()

		verifier.verify(
			false,
			chain,
			hostname,
			{ getPrimaryTrustManager().checkServerTrusted(chain, authType, socket) },
			{ getFallbackTrustManager().checkServerTrusted(chain, authType, socket) }
		)
		val endLogger = Logs.logger
		if (endLogger != null && endLogger.isLoggable(logLevel)) {
			Logger.log(
				endLogger,
				logLevel,
				logTag,
				"<- checkServerTrusted_s ${elapsedSince(start)}, chain=${chain?.size} $authType|host=$hostname"
			)
		}
	}

	override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {
		val logLevel = LogLevel.VERBOSE
		val hostname = engine?.handshakeSession?.peerHost ?: getHostname()

		val logger = Logs.logger
		if (logger != null && logger.isLoggable(logLevel)) {
			Logger.log(logger, logLevel, logTag, "checkServerTrusted_e -> chain=${chain?.size} $authType|host=$hostname")
		}

		val start = clock.now()

		verifier.verify(
			false,
			chain,
			hostname,
			{ getPrimaryTrustManager().checkServerTrusted(chain, authType, engine) },
			{ getFallbackTrustManager().checkServerTrusted(chain, authType, engine) }
		)
		val endLogger = Logs.logger
		if (endLogger != null && endLogger.isLoggable(logLevel)) {
			Logger.log(
				endLogger,
				logLevel,
				logTag,
				"<- checkServerTrusted_e ${elapsedSince(start)}, chain=${chain?.size} $authType|host=$hostname"
			)
		}
	}

	/**
	 * Elapsed time from start to now on the same clock, as computed by Durations.diff.
	 */
	private fun elapsedSince(start: Long) = Durations.diff(
		clock.now(),
		start
	)

	/**
	 * Returns whatever verifier.verify yields from the extension lambdas, which is the chain list
	 * produced by X509TrustManagerExtensions.checkServerTrusted.
	 */
	@Throws(CertificateException::class)
	fun checkServerTrusted(
		chain: Array<X509Certificate>?,
		authType: String?,
		hostname: String?
	): List<X509Certificate> {
		val logLevel = LogLevel.VERBOSE
		val logger = Logs.logger
		if (logger != null && logger.isLoggable(logLevel)) {
			Logger.log(logger, logLevel, logTag, "checkServerTrusted -> chain=${chain?.size} $authType|host=$hostname")
		}

		val start = clock.now()

		val result =
			verifier.verify(
				false,
				chain,
				hostname,
				{
					primaryExtensionsLazy.value.checkServerTrusted(
						chain,
						authType,
						hostname
					)
				},
				{
					fallbackExtensionsLazy.value.checkServerTrusted(
						chain,
						authType,
						hostname
					)
				}
			)
		val endLogger = Logs.logger
		if (endLogger != null && endLogger.isLoggable(logLevel)) {
			Logger.log(
				endLogger,
				logLevel,
				logTag,
				"<- checkServerTrusted ${elapsedSince(start)}, chain=${chain?.size} $authType|host=$hostname"
			)
		}

		return result
	}

	/**
	 * Two paths: with a non-empty thread-local hostname, the call goes to the hostname overload
	 * and its extension wrappers. Otherwise both plain managers are checked with a null hostname.
	 * For example, after setHostname("example.org") the first path runs; after setHostname("") the
	 * second does.
	 */
	@Throws(CertificateException::class)
	override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
		val logLevel = LogLevel.VERBOSE
		val hostnameFromHolder = getHostname()
		if (hostnameFromHolder != null) {
			checkServerTrusted(chain, authType, hostnameFromHolder)
		} else {
			val logger = Logs.logger
			if (logger != null && logger.isLoggable(logLevel)) {
				Logger.log(logger, logLevel, logTag, "checkServerTrusted -> chain=${chain?.size} $authType")
			}

			val start = clock.now()

			verifier.verify(
				false,
				chain,
				null,
				{ getPrimaryTrustManager().checkServerTrusted(chain, authType) },
				{ getFallbackTrustManager().checkServerTrusted(chain, authType) }
			)

			val endLogger = Logs.logger
			if (endLogger != null && endLogger.isLoggable(logLevel)) {
				Logger.log(
					endLogger,
					logLevel,
					logTag,
					"<- checkServerTrusted ${elapsedSince(start)}, chain=${chain?.size} $authType"
				)
			}
		}
	}

	override fun setHostname(hostname: String?) {
		hostnameHolder.set(hostname)
	}

	/**
	 * The value is removed only when the given hostname matches it, so clearing for one host
	 * cannot wipe a newer value set for another. A null argument never clears anything.
	 */
	override fun clearHostname(hostname: String?) {
		if (hostname != null && hostname == hostnameHolder.get()) {
			hostnameHolder.remove()
		}
	}

	private fun getHostname(): String? {
		// An empty string counts as no hostname, the same as an unset value.
		return hostnameHolder.get()?.takeIf { it.isNotEmpty() }
	}

	override fun getAcceptedIssuers(): Array<X509Certificate> {
		// Forces both lazy managers into existence. When both use the default store, each issuer
		// appears twice in the combined array.
		return getPrimaryTrustManager().acceptedIssuers + getFallbackTrustManager().acceptedIssuers
	}

	/**
	 * Variant that also takes OCSP and SCT data. The extension call runs only at SDK 36 or above;
	 * lower levels get a CertificateException naming the level. The API 35 classes the build uses
	 * lack the overload that takes the data, so the hostname overload checks the chain.
	 */
	@Throws(CertificateException::class)
	fun checkServerTrusted(
		chain: Array<X509Certificate>?,
		ocspData: ByteArray?,
		tlsSctData: ByteArray?,
		authType: String?,
		hostname: String?
	): List<X509Certificate> {
		val logLevel = LogLevel.VERBOSE
		if (Build.VERSION.SDK_INT >= 36) {
			val logger = Logs.logger
			if (logger != null && logger.isLoggable(logLevel)) {
				Logger.log(
					logger,
					logLevel,
					logTag,
					"checkServerTrusted_o -> chain=${chain?.size} ${ocspData?.size}|${tlsSctData?.size} $authType|host=$hostname"
				)
			}

			val start = clock.now()
			val result =
				verifier.verify(
					false,
					chain,
					hostname,
					{
						primaryExtensionsLazy.value.checkServerTrusted(
							chain,
							authType,
							hostname
						)
					},
					{
						fallbackExtensionsLazy.value.checkServerTrusted(
							chain,
							authType,
							hostname
						)
					}
				)
			val endLogger = Logs.logger
			if (endLogger != null && endLogger.isLoggable(logLevel)) {
				Logger.log(
					endLogger,
					logLevel,
					logTag,
					"<- checkServerTrusted_o ${elapsedSince(start)}, chain=${chain?.size} ${ocspData?.size}|${tlsSctData?.size} $authType|host=$hostname"
				)
			}

			return result
		}
		throw CertificateException(
			"Unexpected call, sdk=${Build.VERSION.SDK_INT}"
		)
	}

	/**
	 * The lazy default is synchronized, so threads that first call this at the same time share one
	 * manager.
	 */
	private fun getFallbackTrustManager(): X509ExtendedTrustManager =
		fallbackTrustManagerLazy.value

	private fun getPrimaryTrustManager(): X509ExtendedTrustManager =
		primaryTrustManagerLazy.value
}

// Default X509 trust manager backed by the given key store, or the system one for null
private fun loadTrustManager(keyStore: KeyStore?): X509ExtendedTrustManager {
	// init(null) makes the factory fall back to the system default trust store.
	val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
	factory.init(keyStore)
	// first() throws NoSuchElementException if the factory yields no X509ExtendedTrustManager.
	return factory.trustManagers.filterIsInstance<X509ExtendedTrustManager>().first()
}
