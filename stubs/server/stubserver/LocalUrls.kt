// Stand-in for Google's map servers (maps.googleapis.com, maps.google.com): their https URLs are opened on the backend stand-in on this machine;
// so is the app's BASE_URL (127.0.0.1:8765) when the stand-in runs on another port (tests run it on a free one).
package stubserver

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * URL.setURLStreamHandlerFactory can be set once per JVM, and each Robolectric sandbox loads its own copy of
 * this class, so the installed flag and the port live in System properties (JVM-wide).
 */
object LocalUrls {
    private const val INSTALLED = "stubserver.localurls.installed"
    private const val PORT = "stubserver.localurls.port"
    val HOSTS = setOf("maps.googleapis.com", "maps.google.com")

    /** Sends those hosts, and 127.0.0.1:8765, to 127.0.0.1:[port] from now on; a later call only changes the port. */
    fun install(port: Int) {
        synchronized(System.getProperties()) {
            System.setProperty(PORT, port.toString())
            if (System.getProperty(INSTALLED) == "true") return
            // Made before the factory is set, so it keeps the JDK's own https handler for every other host.
            val jdkHttps = URL("https://localhost/")
            val jdkHttp = URL("http://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                when {
                    protocol.equals("https", ignoreCase = true) -> Handler(jdkHttps)
                    protocol.equals("http", ignoreCase = true) -> Handler(jdkHttp)
                    else -> null
                }
            }
            System.setProperty(INSTALLED, "true")
        }
    }

    /** The same path and query on the stand-in; characters a URI may not hold (e.g. '|' between waypoints) are %-encoded. */
    fun localUrl(u: URL): URL {
        val query = u.query?.let { "?" + encode(it) } ?: ""
        return URL("http://127.0.0.1:${System.getProperty(PORT)}${encode(u.path.ifEmpty { "/" })}$query")
    }

    private fun encode(s: String): String = buildString {
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xff
            if (c < 0x80 && (c.toChar().isLetterOrDigit() || c.toChar() in "-._~!$&'()*+,;=:@/?%")) append(c.toChar())
            else append("%%%02X".format(c))
        }
    }

    private fun isLocal(u: URL) = u.host.lowercase() in HOSTS ||
        (u.host == "127.0.0.1" && u.port == BackendServer.DEFAULT_PORT && System.getProperty(PORT) != u.port.toString())

    private class Handler(private val jdk: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            if (isLocal(u)) localUrl(u).openConnection() else URL(jdk, u.toExternalForm()).openConnection()

        override fun openConnection(u: URL, p: Proxy): URLConnection =
            if (isLocal(u)) localUrl(u).openConnection(p) else URL(jdk, u.toExternalForm()).openConnection(p)
    }
}
