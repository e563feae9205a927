package com.normeno.finance

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.normeno.finance.stubs.AndroidKeyStoreProvider
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part around the app under Robolectric: the book server stand-in (stubs/book_server.py)
 * on free ports of 127.0.0.1 with its certificate trusted, the AndroidKeyStore stand-in and a
 * device network with internet. Certificates go to `<build.dir>/stub-certs` (system property
 * build.dir, else target). [updates], when given, is the folder the stand-ins serve under /updates/.
 */
class StandIn(private val farmName: String? = null, private val updates: File? = null) : ExternalResource() {
    private val servers = mutableListOf<Process>()
    private val certDir = File(System.getProperty("build.dir", "target"), "stub-certs")

    /** Address of the first stand-in, started before the test. */
    lateinit var url: String

    override fun before() {
        AndroidKeyStoreProvider.install()
        // The sandbox keeps statics between tests, and lifecycle's AndroidViewModelFactory keeps the
        // first test's Application: view models must get this test's (one per process on a device).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        online(true)
        url = start(farmName)
    }

    override fun after() {
        servers.forEach { it.destroy() }
    }

    /** Starts one more stand-in holding the demo book, renamed to [farmName] when given, [without] those features. */
    fun start(farmName: String?, vararg without: String): String {
        val book = File("stubs/demo-book.json")
        val served = if (farmName == null) book else File.createTempFile("book", ".json").apply {
            deleteOnExit()
            writeText(JSONObject(book.readText()).apply { getJSONObject("settings").put("farmName", farmName) }.toString())
        }
        val process = ProcessBuilder(
            "python3", "stubs/book_server.py", "--port", "0", "--cert-dir", certDir.path, "--book", served.path,
            *(updates?.let { arrayOf("--updates", it.path) } ?: emptyArray()),
            *without.flatMap { listOf("--without-feature", it) }.toTypedArray(),
        ).redirectErrorStream(true).start()
        servers += process
        val line = process.inputStream.bufferedReader().readLine().orEmpty()
        check(line.startsWith("LISTENING ")) { "book_server.py: $line" }
        trust(certDir)
        return "https://127.0.0.1:${line.removePrefix("LISTENING ").trim()}"
    }

    companion object {
        /** The JVM's HTTPS connections trust the stand-in's self-signed certificate in [certDir]. */
        fun trust(certDir: File) {
            val store = KeyStore.getInstance("PKCS12")
            File(certDir, "truststore.p12").inputStream().use { store.load(it, "changeit".toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        }

        /** Gives the device's active network internet, or takes it away; the network callbacks hear it. */
        fun online(available: Boolean) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val manager = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            if (available) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }

        /** Starts MainActivity as the home screen does, through its launcher intent, with debug [extras]. */
        fun launch(vararg extras: String): ActivityScenario<MainActivity> {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val intent = Intent.makeMainActivity(ComponentName(context, MainActivity::class.java))
            extras.forEach { intent.putExtra(it, true) }
            return ActivityScenario.launch(intent)
        }
    }
}
