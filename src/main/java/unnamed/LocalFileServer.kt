/*
 * Publishes a single file to other devices on the same local network over plain HTTP, along with a
 * QR code of the page address. startSharing first stops any earlier session, then picks a LAN IPv4
 * address and binds a listening socket. It launches an accept loop, and each accepted client runs
 * in its own coroutine, with a semaphore capping how many are served at once. serveFile answers
 * favicon requests with 204 and any path outside the download prefix with an HTML landing page;
 * anything else gets the file bytes. Each complete transfer raises a counter that is published as
 * a StateFlow, and stop tears the session down and resets that counter.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.anguomob.app.share.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LocalFileServer(private val context: Context) {

    private var serverSocket: ServerSocket? = null
    private var job: Job? = null
    /**
     * Any exception that escapes a client coroutine is discarded here rather than rethrown, so one
     * broken connection produces no crash.
     */
    private val exceptionHandler = SilentExceptionHandler()
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the accept loop;
     * Dispatchers.IO suits the blocking accept, read and write calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    // Limits how many clients are served at the same time.
    private val semaphore = Semaphore(MAX_CONNECTIONS)
    /**
     * The atomic counter hands out increments; the state flow is only the published mirror of it.
     */
    private val downloadCounter = AtomicInteger(0)
    private val downloadCountState = MutableStateFlow(0)

    val downloadCount: StateFlow<Int> = downloadCountState.asStateFlow()

    /**
     * Re-scans every network interface on each read, so the value tracks connectivity changes but
     * is not cheap.
     */
    val hasLocalAddress: Boolean
        get() = findLocalAddress() != null

    /**
     * Synchronized so start and stop cannot interleave on the shared socket and job fields.
     * Returns null when no LAN address exists or binding fails; the previous session is already
     * stopped by then.
     */
    @Synchronized
    fun startSharing(file: File, title: String, version: String?, isBundle: Boolean): ShareSession? {
        stop()
        val host = findLocalAddress() ?: return null
        // Port 0 lets the OS choose any free port, which is read back from localPort below.
        val socket = runCatching { ServerSocket(0) }.getOrNull() ?: return null
        serverSocket = socket
        downloadCounter.set(0)
        downloadCountState.value = 0

        val port = socket.localPort
        val pageUrl = "http://$host:$port/"
        val qrBitmap = createQrBitmap(pageUrl, 512)
        // URLEncoder uses form encoding, which turns spaces into "+", while literal plus signs are
        // already "%2B". Replacing "+" therefore only fixes spaces, e.g. "my app.apk" becomes
        // "my%20app.apk".
        val encodedFileName = URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")
        val downloadPath = "$DOWNLOAD_PATH/$encodedFileName"

        // A blocking accept does not notice cancellation, so the loop actually ends when stop
        // closes the socket: accept then throws, runCatching yields null and the loop breaks.
        job = scope.launch {
            while (isActive && !socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // Launched on scope rather than inside this job, so cancelling the accept job in
                // stop leaves transfers already in progress running.
                scope.launch {
                    // Accepted sockets queue here until one of the MAX_CONNECTIONS permits frees
                    // up. runCatching guarantees release runs even when serveFile throws.
                    semaphore.acquire()
                    runCatching { serveFile(client, file, title, version, isBundle, downloadPath, encodedFileName) }
                    semaphore.release()
                }
            }
        }

        // fileSizeBytes is read once here; qrBitmap is null if encoding failed.
        return ShareSession(
            url = pageUrl,
            fileName = file.name,
            title = title,
            version = version,
            fileSizeBytes = file.length(),
            isBundle = isBundle,
            qrBitmap = qrBitmap
        )
    }

    @Synchronized
    fun stop() {
        // Order matters: cancel the loop first, then close the socket so a pending accept is
        // woken.
        job?.cancel()
        job = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        downloadCounter.set(0)
        downloadCountState.value = 0
    }

    private fun serveFile(
        socket: Socket,
        file: File,
        title: String,
        version: String?,
        isBundle: Boolean,
        downloadPath: String,
        encodedFileName: String
    ) {
        // use closes the client socket on every exit path, including the early returns below.
        socket.use {
            // A client that stops sending for 30 seconds makes readLine throw; runCatching turns
            // that into null, which ends the request or the header loop.
            socket.soTimeout = 30_000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // A connection that closes before sending anything gets no response.
            val requestLine = runCatching { reader.readLine() }.getOrNull() ?: return

            // Reads at most 64 header lines, stopping at the blank line that ends the headers.
            var userAgent = ""
            var headerCount = 0
            while (headerCount < 64) {
                val line = runCatching { reader.readLine() }.getOrNull()
                // A null from end of stream or a timeout ends the headers just like the blank line
                // does.
                if (line.isNullOrEmpty()) break
                headerCount++
                if (line.startsWith("User-Agent:", ignoreCase = true)) {
                    userAgent = line.substringAfter(":").trim()
                }
            }

            // For example "GET /download/a.apk?x=1 HTTP/1.1" gives method GET and path
            // "/download/a.apk". The method is only ever compared with HEAD.
            val parts = requestLine.split(" ")
            val method = parts.getOrNull(0)?.uppercase(Locale.ROOT) ?: METHOD_GET
            val requestPath = parts.getOrNull(1)?.substringBefore("?") ?: "/"
            val output = socket.getOutputStream()

            // Answered with headers only and no body, so browsers stop retrying the icon.
            if (requestPath == "/favicon.ico") {
                output.write(
                    "$HTTP_NO_CONTENT$CRLF$CONNECTION_CLOSE".toByteArray(Charsets.UTF_8)
                )
                output.flush()
                return
            }

            // Only the prefix is checked and the name after it is never compared, so every path
            // that starts with the download prefix receives the same shared file.
            if (!requestPath.startsWith(DOWNLOAD_PATH)) {
                // Server-side detection that shows the banner through CSS; the page script repeats
                // the check in the browser.
                val wechatWarning = userAgent.contains("MicroMessenger", ignoreCase = true)
                val htmlPage = buildHtmlPage(
                    title = title,
                    version = version,
                    fileName = file.name,
                    fileSize = FormatUtils.formatFileSize(file.length()),
                    isBundle = isBundle,
                    downloadPath = downloadPath,
                    wechatWarning = wechatWarning
                )
                writeResponse(output, HTTP_OK, HTML_CONTENT_TYPE, htmlPage)
                return
            }

            // Checked on each request because the file can be deleted or lose permissions while
            // sharing is active.
            if (!file.exists() || !file.canRead()) {
                writeResponse(output, HTTP_404, "text/plain; charset=utf-8", "File not found")
                return
            }

            val contentType = if (file.name.endsWith(".apk", true)) {
                "application/vnd.android.package-archive"
            } else {
                "application/octet-stream"
            }

            // An ASCII fallback name for clients that ignore filename*, e.g. "my app (1).apk"
            // becomes "my_app__1_.apk". The filename* parameter carries the exact name,
            // percent-encoded as UTF-8.
            val safeDisplayName = file.name.replace(Regex("""[^a-zA-Z0-9._-]"""), "_")
            val headers = buildString {
                append("HTTP/1.1 $HTTP_OK$CRLF")
                append("Content-Type: $contentType$CRLF")
                append("Content-Length: ${file.length()}$CRLF")
                append("Content-Disposition: attachment; filename=\"$safeDisplayName\"; filename*=UTF-8''$encodedFileName$CRLF")
                append("$CACHE_CONTROL_HEADER$CRLF")
                // This constant ends with the blank line that closes the header block, so it must
                // be appended last.
                append(CONNECTION_CLOSE)
            }

            output.write(headers.toByteArray(Charsets.UTF_8))
            // HEAD gets the same headers, including Content-Length, but no body.
            if (method != METHOD_HEAD) {
                BufferedInputStream(file.inputStream(), FILE_BUFFER_SIZE).use { input ->
                    val bytesCopied = input.copyTo(output, FILE_BUFFER_SIZE)
                    output.flush()
                    // Only complete transfers count as downloads.
                    if (bytesCopied >= file.length()) {
                        val count = downloadCounter.incrementAndGet()
                        // maxOf keeps the published count from going backwards. If two transfers
                        // obtain 2 and 3 but publish 3 first, the later 2 leaves it at 3.
                        downloadCountState.update { maxOf(it, count) }
                    }
                }
            } else {
                output.flush()
            }
        }
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count, so non-ASCII text in the
     * body is measured correctly.
     */
    private fun writeResponse(
        stream: OutputStream,
        status: String,
        contentType: String,
        body: String
    ) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val headers = buildString {
            append("HTTP/1.1 $status$CRLF")
            append("Content-Type: $contentType$CRLF")
            append("Content-Length: ${bytes.size}$CRLF")
            append("$CACHE_CONTROL_HEADER$CRLF")
            append(CONNECTION_CLOSE)
        }
        stream.write(headers.toByteArray(Charsets.UTF_8))
        stream.write(bytes)
        stream.flush()
    }

    /**
     * Returns the first address found on a wlan, ap, softap or eth interface. Failing that, it
     * returns the first site-local address from any other interface. It yields null if none
     * qualify or if enumeration throws.
     */
    private fun findLocalAddress(): String? {
        return runCatching {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            val preferred = mutableListOf<String>()
            val fallback = mutableListOf<String>()

            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                val interfaceName = networkInterface.name.lowercase(Locale.ROOT)
                // Interfaces with these name prefixes are skipped entirely, even when they hold
                // usable IPv4 addresses.
                if (interfaceName.startsWith("tun") ||
                    interfaceName.startsWith("ppp") ||
                    interfaceName.startsWith("rmnet") ||
                    interfaceName.startsWith("ccmni")
                ) {
                    continue
                }

                Collections.list(networkInterface.inetAddresses).forEach { address ->
                    if (address is Inet4Address &&
                        !address.isLoopbackAddress &&
                        !address.isLinkLocalAddress
                    ) {
                        val host = address.hostAddress ?: return@forEach
                        val targetList = when {
                            interfaceName.startsWith("wlan") ||
                                interfaceName.startsWith("ap") ||
                                interfaceName.startsWith("softap") ||
                                interfaceName.startsWith("eth") -> preferred
                            // On non-preferred interfaces, only private ranges such as 192.168.x.x
                            // are kept; public addresses are dropped.
                            address.isSiteLocalAddress -> fallback
                            else -> null
                        }
                        targetList?.add(host)
                    }
                }
            }

            preferred.firstOrNull() ?: fallback.firstOrNull()
        }.getOrNull()
    }

    /**
     * Returns a size by size bitmap of the QR code, or null if encoding or bitmap creation throws.
     */
    private fun createQrBitmap(content: String, size: Int): Bitmap? {
        return runCatching {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 2
            )
            val bits = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(size * size)

            for (y in 0 until size) {
                val offset = y * size
                for (x in 0 until size) {
                    // Row-major layout matching the stride passed to setPixels, e.g. with size 512
                    // the pixel x=3, y=1 lands at index 515.
                    pixels[offset + x] = if (bits.get(x, y)) Color.BLACK else Color.WHITE
                }
            }

            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, size, 0, 0, size, size)
            }
        }.getOrNull()
    }

    /**
     * Every text value is HTML-escaped before interpolation. downloadPath is inserted as is; it
     * contains only the prefix and URLEncoder output, which has no quotes or angle brackets.
     */
    private fun buildHtmlPage(
        title: String,
        version: String?,
        fileName: String,
        fileSize: String,
        isBundle: Boolean,
        downloadPath: String,
        wechatWarning: Boolean
    ): String {
        val htmlLang = escapeHtml(context.getString(R.string.share_page_lang))
        val appName = escapeHtml(context.getString(R.string.app_name))
        val escapedTitle = escapeHtml(title)
        val escapedFileName = escapeHtml(fileName)
        val escapedFileSize = escapeHtml(fileSize)
        // Not escaped here because it is escaped as part of formatVersion's result below.
        val versionLabel = context.getString(R.string.share_developer_label)
        // With no version, only the size is shown. Otherwise it reads "<version text> ·
        // <size>".
        val metaText = if (version.isNullOrBlank()) {
            escapedFileSize
        } else {
            "${escapeHtml(FormatUtils.formatVersion(version, versionLabel))} · $escapedFileSize"
        }
        val actionText = escapeHtml(context.getString(R.string.share_download_button))
        val tipText = escapeHtml(context.getString(R.string.share_page_tip))
        val badgeText = escapeHtml(
            context.getString(
                if (isBundle) R.string.share_badge_system else R.string.share_badge_user
            )
        )
        val wechatTip = escapeHtml(context.getString(R.string.share_wechat_tip))

        return """
            <!doctype html>
            <html lang="$htmlLang">
            <head>
              <meta charset="utf-8"/>
              <meta name="viewport" content="width=device-width,initial-scale=1"/>
              <title>$escapedTitle - $appName</title>
              <style>
                :root{color-scheme:light dark;--bg:#f3f7f6;--card:#ffffff;--fg:#0f172a;--muted:#52606d;--accent:#0d9488;--accent2:#0f766e;--pill:#ccfbf1;--pillfg:#0f766e;--warnbg:#fef3c7;--warnfg:#92400e;}
                @media(prefers-color-scheme:dark){:root{--bg:#0d1414;--card:#152020;--fg:#f1f5f9;--muted:#94a3b8;--accent:#14b8a6;--accent2:#0d9488;--pill:#134e4a;--pillfg:#99f6e4;--warnbg:#451a03;--warnfg:#fde68a;}}
                *{box-sizing:border-box}
                body{margin:0;min-height:100vh;display:flex;flex-direction:column;align-items:center;justify-content:center;padding:24px;font-family:-apple-system,BlinkMacSystemFont,"Segoe UI",Roboto,sans-serif;background:var(--bg);color:var(--fg);}
                .wx{display:${if (wechatWarning) "block" else "none"};width:100%;max-width:420px;margin-bottom:14px;padding:14px 16px;border-radius:16px;background:var(--warnbg);color:var(--warnfg);font-size:13px;line-height:1.5;font-weight:600;text-align:left;}
                .card{width:100%;max-width:420px;background:var(--card);border-radius:24px;padding:28px 24px;box-shadow:0 18px 40px rgba(0,0,0,.09);text-align:center;}
                .badge{display:inline-block;padding:6px 12px;border-radius:999px;background:var(--pill);color:var(--pillfg);font-size:12px;font-weight:600;margin-bottom:16px;}
                h1{margin:0 0 8px;font-size:22px;line-height:1.3;word-break:break-word;}
                .meta{color:var(--muted);font-size:14px;margin-bottom:6px;}
                .fname{color:var(--muted);font-size:12px;word-break:break-all;margin-bottom:24px;opacity:.85;}
                .btn{display:block;width:100%;padding:15px 18px;border-radius:16px;background:linear-gradient(135deg,var(--accent),var(--accent2));color:#fff;text-decoration:none;font-size:16px;font-weight:700;box-shadow:0 8px 20px rgba(13,148,136,.28);}
                .tip{margin-top:18px;font-size:12px;color:var(--muted);line-height:1.5;}
              </style>
            </head>
            <body>
              <div id="wxTip" class="wx">$wechatTip</div>
              <main class="card">
                <span class="badge">$badgeText</span>
                <h1>$escapedTitle</h1>
                <div class="meta">$metaText</div>
                <div class="fname">$escapedFileName</div>
                <a class="btn" href="$downloadPath" download="$escapedFileName">$actionText</a>
                <p class="tip">$tipText</p>
              </main>
              <script>if(/MicroMessenger/i.test(navigator.userAgent)){document.getElementById('wxTip').style.display='block';}</script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * "&" must be replaced first, or the entities added by later replacements would be escaped
     * again, e.g. "<" would end up as "&amp;lt;".
     */
    private fun escapeHtml(value: String): String {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Swallows every uncaught coroutine exception so client failures stay silent.
     */
    private class SilentExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
    }

    companion object {
        private const val MAX_CONNECTIONS = 4
        private const val HTTP_OK = "200 OK"
        private const val HTTP_404 = "404 Not Found"
        /**
         * Unlike HTTP_OK, this one already contains the "HTTP/1.1" prefix, because it is written
         * directly as the whole status line.
         */
        private const val HTTP_NO_CONTENT = "HTTP/1.1 204 No Content"
        private const val METHOD_GET = "GET"
        private const val METHOD_HEAD = "HEAD"
        private const val HTML_CONTENT_TYPE = "text/html; charset=utf-8"
        private const val CRLF = "\r\n"
        private const val CACHE_CONTROL_HEADER = "Cache-Control: no-store"
        /**
         * Two CRLFs: the first ends the Connection line, the second is the blank line that
         * terminates the headers.
         */
        private const val CONNECTION_CLOSE = "Connection: close$CRLF$CRLF"
        private const val DOWNLOAD_PATH = "/download"
        /**
         * 64 KiB, used both for the buffered file stream and for the copy buffer.
         */
        private const val FILE_BUFFER_SIZE = 64 * 1024
    }
}
