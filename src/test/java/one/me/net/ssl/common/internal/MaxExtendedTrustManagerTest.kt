/*
 * Runs the app's download worker against a local TLS server and checks which server certificates
 * it accepts. Before each test the JVM trust store properties point at a PKCS12 file from the test
 * resources, and after each test they are cleared. Each download builds a server context from a
 * keystore and serves a fixed payload. It then hands the server URL and target file to the worker
 * and waits up to 20 seconds for the result.
 */
package one.me.net.ssl.common.internal

import androidx.work.ListenableWorker.Result
import androidx.work.workDataOf
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ok.tamtam.upload.workers.LocalFileServer
import ru.ok.tamtam.upload.workers.WorkerStarter
import unnamed.TaskInfo

/** The app's trust manager checks the servers that downloads reach; the system trust store here holds the test CA. */
@RunWith(RobolectricTestRunner::class)
class MaxExtendedTrustManagerTest {
    private val starter = WorkerStarter()
    private val dir = File(starter.app.cacheDir, "tls")

    private fun resource(name: String) = File(javaClass.getResource("/tls/$name")!!.toURI())

    /**
     * Only key managers are set; the null trust managers and random source leave the JSSE
     * defaults.
     */
    private fun serverContext(keyStore: String) = SSLContext.getInstance("TLS").apply {
        // The same password opens the keystore and its key entries, and trustTheTestCa also uses
        // it for the trust store.
        val keys = KeyStore.getInstance("PKCS12").apply { resource(keyStore).inputStream().use { load(it, PASSWORD) } }
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers, null, null)
    }

    /**
     * use closes the server once the worker's result is in, including when the wait throws.
     */
    private fun download(keyStore: String, fileName: String) = LocalFileServer("secret".toByteArray(), serverContext(keyStore)).use { server ->
        val input = workDataOf(TaskInfo.KEY_URL to server.url(), TaskInfo.KEY_PATH to dir.path, TaskInfo.KEY_FILE_NAME to fileName)
        starter.create(input).startWork().get(20, TimeUnit.SECONDS)
    }

    @Before
    fun trustTheTestCa() {
        System.setProperty("javax.net.ssl.trustStore", resource("trust.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @After
    fun restoreTheTrustStore() {
        // The empty suffix clears javax.net.ssl.trustStore itself, so all three properties set in
        // trustTheTestCa are removed.
        listOf("", "Password", "Type").forEach { System.clearProperty("javax.net.ssl.trustStore$it") }
    }

    @Test
    fun acceptsAServerOfATrustedCaAndRefusesAnother() {
        assertEquals(Result.success(), download("server.p12", "trusted.txt"))
        assertEquals("secret", File(dir, "trusted.txt").readText())
        // The handshake fails, so the download ends with no final state and WorkManager retries.
        assertEquals(Result.retry(), download("other.p12", "untrusted.txt"))
        // A refused handshake must leave no file behind, not even a partial one.
        assertFalse(File(dir, "untrusted.txt").exists())
    }

    private companion object {
        val PASSWORD = "testpass".toCharArray()
    }
}
