package standin

import com.syneno.slideshow.network.RetrofitInstance
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * Stand-in for the app's content server (not the real one): HTTPS on 127.0.0.1 with its own certificate,
 * answering the app's API from the data folder server/ on the class path (stubs/src/main/resources/server):
 * api/categories?module_id=N -> categories/N.json, api/items?parent_id=P -> items/P.json, api/banners -> banners.json,
 * files/... -> files/... . "{host}" in the JSON becomes this server's host:port, as the app adds "https://" itself.
 * Any other address is sent to this server as its proxy, where it fails: a run reaches nothing outside 127.0.0.1.
 */
object ContentServer {
    private val certificate by lazy { HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build() }
    private var server: MockWebServer? = null
    // quiets its log line for each outside call that start()'s proxy turns away
    private val log = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

    val host: String get() = "127.0.0.1:${server!!.port}"

    /** Starts the server once, makes this JVM trust it and points the app's server setting at it. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            trust()
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI?) = listOf(if (uri?.host == "127.0.0.1") Proxy.NO_PROXY
                    else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", server?.port ?: 9)))
                override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
            })
            server = MockWebServer().apply {
                useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest) = answer(request)
                }
                start(InetAddress.getByName("127.0.0.1"), 0)
            }
        }
        System.setProperty(RetrofitInstance.SERVER_PROPERTY, "https://$host/api/")
        return "https://$host/"
    }

    /** Stops the server; the setting keeps its address, so calls fail there as with no network. */
    @Synchronized
    fun shutdown() {
        server?.shutdown()
        server = null
    }

    /** HttpURLConnection (Glide, FileDownloader) uses the default factory; new OkHttp clients read the trust store. */
    private fun trust() {
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory())
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standin", certificate.certificate()) }
        val file = File.createTempFile("standin", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "standin".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "standin")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val segments = url.pathSegments()
        val name = when (segments.joinToString("/")) {
            "api/categories" -> "categories/${url.queryParameter("module_id")}.json"
            "api/items" -> "items/${url.queryParameter("parent_id")}.json"
            "api/banners" -> "banners.json"
            else -> if (segments.firstOrNull() == "files" && ".." !in segments) segments.joinToString("/") else null
        }
        val bytes = name?.let { javaClass.classLoader!!.getResourceAsStream("server/$it")?.use { s -> s.readBytes() } }
            ?: return MockResponse().setResponseCode(404)
        val body = if (name.startsWith("files/")) bytes else String(bytes).replace("{host}", host).toByteArray()
        return MockResponse().setBody(Buffer().write(body))
    }
}
