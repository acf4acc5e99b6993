/*
 * Checks LocalFileServer end to end by sharing a 70,000-byte file from the cache folder, writing
 * raw HTTP request heads to a socket and reading the whole reply. Each test starts one session and
 * then reads the page, downloads, HEAD replies or 404s, and the download counter. The @After step
 * stops the server.
 */
package unnamed

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.Socket
import java.net.URI

/** The LAN server over a real socket; requests go to 127.0.0.1 on the session's port. */
@RunWith(RobolectricTestRunner::class)
class LocalFileServerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalFileServer(context)
    /**
     * Byte i holds i.toByte(), so the data repeats every 256 bytes. The space in the name tests
     * percent-encoding in URLs and the underscore fallback in Content-Disposition.
     */
    private val file = File(context.cacheDir, "my app.apk").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }

    @After fun stop() = server.stop()

    /**
     * The !! fails the test if startSharing gives null; the port is taken from the session's URL.
     */
    private fun start(title: String = "Notes", bundle: Boolean = false) =
        URI(server.startSharing(file, title, "1.2", bundle)!!.url).port

    /**
     * The appended CRLF pair ends the header block, and readBytes returns only when the server
     * closes the socket.
     */
    private fun request(port: Int, head: String) = Socket("127.0.0.1", port).use {
        it.getOutputStream().write("$head\r\n\r\n".toByteArray())
        it.getInputStream().readBytes()
    }

    private fun text(port: Int, head: String) = String(request(port, head))

    @Test fun servesPageAndFile() {
        val port = start()
        val page = text(port, "GET / HTTP/1.1")
        // The size shown is 70,000 / 1024 = 68.36, rounded to 68.4 KB.
        assertTrue(page.startsWith("HTTP/1.1 200 OK") && page.contains("<h1>Notes</h1>") && page.contains("Version 1.2 · 68.4 KB"))
        val response = request(port, "GET /download/my%20app.apk HTTP/1.1")
        // Headers come first, so only the last 70,000 bytes are compared with the file.
        assertArrayEquals(file.readBytes(), response.copyOfRange(response.size - 70_000, response.size))
        assertTrue(String(response, 0, 300).contains("Content-Type: application/vnd.android.package-archive\r\n"))
        assertEquals(1, server.downloadCount.value)
    }

    @Test fun page_escapesTitleWarnsWeChatAndSkipsFavicon() {
        val port = start("<b>Tom & \"Jerry\"</b>", bundle = true)
        // The query string must not change routing; a User-Agent containing MicroMessenger
        // switches the .wx warning block on.
        val page = text(port, "GET /?x=1 HTTP/1.1\r\nUser-Agent: Mozilla MicroMessenger/8")
        assertTrue(page.contains("<h1>&lt;b&gt;Tom &amp; &quot;Jerry&quot;&lt;/b&gt;</h1>"))
        assertTrue(page.contains(".wx{display:block") && page.contains("APKS bundle"))
        assertTrue(text(port, "GET / HTTP/1.1").contains(".wx{display:none"))
        assertEquals("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n", text(port, "GET /favicon.ico HTTP/1.1"))
    }

    @Test fun download_headWithoutBodyAnd404WhenGone() {
        val port = start()
        val head = text(port, "HEAD /download/my%20app.apk HTTP/1.1")
        assertTrue(head.contains("Content-Length: 70000\r\n"))
        assertTrue(head.contains("filename=\"my_app.apk\"; filename*=UTF-8''my%20app.apk\r\n"))
        assertTrue(head.endsWith("Connection: close\r\n\r\n"))
        // A HEAD reply does not count as a download.
        assertEquals(0, server.downloadCount.value)
        file.delete()
        // The file is checked on each request, so deleting it turns the same URL into a 404.
        assertTrue(text(port, "GET /download/my%20app.apk HTTP/1.1").startsWith("HTTP/1.1 404"))
    }
}
