/*
 * Runs a small HTTP/1.1 server on a LAN address that fetches registered media URLs with a stored
 * User-Agent and Referer and streams the upstream reply back to the requester. start binds the
 * socket, creates a fresh token, origin and permit semaphore, and runs acceptLoop on a daemon
 * pool; register only works after start and returns an origin/token/id/fileName URL. Each accepted
 * socket goes through handle, which parses the request, checks the token, looks up the Stream by
 * id, resolves and host-checks the upstream URL and calls relayResponse. HLS playlists and DASH
 * manifests are rewritten so nested URLs lead back to the relay and add their hosts to
 * allowedHosts, which stop clears together with streams and open clients.
 */
package com.elredex.core.network.cast

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Lokaler HTTP-Relais-Proxy für Medienabrufe.
 *
 * Ein Abrufer erhält eine URL auf dieses Relais (an eine LAN-Adresse gebunden).
 * Das Relais holt die Ressource mit den registrierten Upstream-Headern
 * (User-Agent, Referer) und reicht die Antwort weiter:
 *
 *  - Die Relais-URL enthält nur Token, ID und Dateinamen, keine Header-Werte.
 *  - HLS-Playlisten und DASH-Manifeste (BaseURL) werden umgeschrieben, damit
 *    auch Segment-/Initialisierungs-Requests über das Relais laufen.
 *
 * Reiner `java.net`-Server mit einem gecachten Daemon-Thread-Pool und einer
 * begrenzten Zahl gleichzeitiger Verbindungen.
 */
class HeaderRelay(
    private val client: OkHttpClient = defaultClient(),
    private val maxConnections: Int = 16,
    private val addressProvider: () -> InetAddress? = { LanAddress.find() }
) {

    // A non-null server means running; it, executor, token and origin are written only under lock.
    private var server: ServerSocket? = null
    private var executor: ExecutorService? = null
    // Replaced on every start so each run begins with maxConnections permits.
    private var permits = Semaphore(maxConnections)
    private val lock = Any()

    // Token and origin are cleared by stop; handle reads the token under lock and rejects every
    // request while it is empty.
    private var token = ""
    private var origin = ""
    // Keyed by the base-36 id from ids; entries are never removed one by one, only all at once in
    // stop.
    private val streams = ConcurrentHashMap<String, Stream>()
    // host:port keys from hostKey that handle accepts as upstream targets, filled by register and
    // by manifest rewriting.
    private val allowedHosts: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    // Sockets currently owned by a handler, kept so stop can close them and make blocked reads or
    // writes fail.
    private val clients: MutableSet<Socket> =
        Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    // Never reset, so ids stay unique across restarts: the 36th registration gets id "10".
    private val ids = AtomicInteger(0)
    private val served = AtomicInteger(0)

    /** Anzahl über das Relais gestarteter Media-Anfragen seit dem letzten Start. */
    val requestCount: Int get() = served.get()

    /** Ob der Serversocket gebunden ist. */
    val isRunning: Boolean get() = synchronized(lock) { server != null }

    // Returns true if already running, false if no address is available or binding fails, leaving
    // all fields unchanged in both false cases.
    fun start(): Boolean = synchronized(lock) {
        if (server != null) return true
        val address = addressProvider() ?: return false
        val socket = try {
            // Port 0 lets the system pick a free port, read back below as localPort; 50 is the
            // accept backlog.
            ServerSocket(0, 50, address)
        } catch (_: IOException) {
            return false
        }
        token = randomToken()
        served.set(0)
        origin = "http://${address.hostAddress}:${socket.localPort}"
        permits = Semaphore(maxConnections)
        // Daemon threads do not keep the JVM alive; the cached pool grows per connection, with the
        // count of concurrent handlers limited by permits.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "header-relay").apply { isDaemon = true } }
        server = socket
        executor = pool
        // The accept loop itself occupies one pool thread for the whole run.
        pool.execute { acceptLoop(socket, pool) }
        true
    }

    /** Schließt Serversocket und aktive Proxy-Verbindungen und verwirft alle registrierten Abrufe. */
    fun stop() {
        // Fields are swapped out under lock, while closing happens afterwards without holding it.
        val (socket, pool) = synchronized(lock) {
            val held = server to executor
            server = null
            executor = null
            token = ""
            origin = ""
            held
        }
        // Closing the server socket makes accept throw, which ends acceptLoop.
        runCatching { socket?.close() }
        pool?.shutdownNow()
        // A snapshot is iterated because handlers remove their own sockets concurrently.
        clients.toList().forEach { runCatching { it.close() } }
        clients.clear()
        streams.clear()
        allowedHosts.clear()
    }

    /**
     * Registriert einen Media-Abruf mit seinen erforderlichen Upstream-Headern.
     * Header-Werte erreichen den lokalen Server weder über URL noch HTTP-Request.
     */
    fun register(url: String, userAgent: String?, referrer: String?): String? {
        // Returns null for an unparseable URL or a stopped relay; origin and token are read
        // together so the URL belongs to a single run.
        val base = url.toHttpUrlOrNull() ?: return null
        val (currentOrigin, currentToken) = synchronized(lock) {
            if (server == null) return null
            origin to token
        }
        val id = ids.incrementAndGet().toString(36)
        // Blank values count as absent, so handle sends no such header.
        val ua = userAgent?.takeIf { it.isNotBlank() }
        val ref = referrer?.takeIf { it.isNotBlank() }
        val stream = Stream(base, ua, ref)
        streams[id] = stream
        allowedHosts += base.hostKey()
        return "$currentOrigin/$currentToken/$id/${stream.fileName}"
    }

    // ------------------------------------------------------------------
    // Verbindungsannahme mit begrenzter Zahl gleichzeitiger Verbindungen
    // ------------------------------------------------------------------

    private fun acceptLoop(socket: ServerSocket, pool: ExecutorService) {
        // This run's semaphore: a restart swaps the field, and late releases must not reach the new one.
        val permits = permits
        while (!socket.isClosed) {
            val accepted = try {
                socket.accept()
            } catch (_: IOException) {
                // Geschlossener ServerSocket beendet den Loop regulär.
                return
            }
            // tryAcquire does not wait: an extra connection gets 503 on the accept thread without
            // its request being read, and respondSimple closes it.
            if (!permits.tryAcquire()) {
                runCatching { respondSimple(accepted, 503, "Busy") }
                continue
            }
            // Added before execute so that stop can close the socket even while the task is
            // queued.
            clients += accepted
            try {
                // The finally block releases the permit, removes and closes the socket exactly
                // once per accepted connection.
                pool.execute {
                    try {
                        handle(accepted)
                    } catch (_: IOException) {
                        // A client that went away mid-stream, or an oversized manifest, ends only
                        // this request.
                    } finally {
                        permits.release()
                        clients -= accepted
                        runCatching { accepted.close() }
                    }
                }
            } catch (_: Exception) {
                // execute can throw once stop has called shutdownNow; the socket is then cleaned
                // up here and the loop ends.
                permits.release()
                clients -= accepted
                runCatching { accepted.close() }
                return
            }
        }
    }

    // ------------------------------------------------------------------
    // Anfragebehandlung
    // ------------------------------------------------------------------

    private fun handle(socket: Socket) {
        // Each read from the client fails after 15 s without data; writes are not bounded by this.
        socket.soTimeout = READ_TIMEOUT_MS
        val input = BufferedInputStream(socket.getInputStream())
        val out = socket.getOutputStream()

        // A timeout or I/O error closes the connection without a reply, while a null result
        // (malformed or oversized request) gets 400.
        val req = try {
            readRequest(input)
        } catch (_: SocketTimeoutException) {
            return
        } catch (_: IOException) {
            return
        } ?: return respond(out, 400, "Bad Request")

        // OPTIONS is answered before the token check, with the CORS headers that writeHead always
        // adds.
        if (req.method == "OPTIONS") {
            respond(out, 204, "No Content")
            return
        }
        if (req.method != "GET" && req.method != "HEAD") {
            respond(out, 405, "Method Not Allowed")
            return
        }

        val route = parseTarget(req.target) ?: return respond(out, 404, "Not Found")
        val expected = synchronized(lock) { token }
        // MessageDigest.isEqual compares the whole byte arrays instead of stopping at the first
        // difference; after stop the cleared token makes every request here fail with 403.
        if (expected.isEmpty() || !MessageDigest.isEqual(route.token.toByteArray(), expected.toByteArray())) {
            return respond(out, 403, "Forbidden")
        }
        // Counts every request that passed the token check, including ones that then end in 404,
        // 400 or 403.
        served.incrementAndGet()

        val stream = streams[route.id] ?: return respond(out, 404, "Not Found")
        val url = resolveUpstream(stream, route) ?: return respond(out, 400, "Bad Request")
        // Der lokale Token ist nur das Recht, irgendeinen Medienabruf dieser Sitzung
        // zu stellen. Er darf nicht zu einem allgemeinen HTTP-Proxy im LAN werden:
        // zulässig bleiben nur der ursprüngliche Host und Hosts, die ein Manifest
        // dieser Sitzung tatsächlich referenziert hat.
        if (url.hostKey() !in allowedHosts) return respond(out, 403, "Forbidden")

        // Only User-Agent, Referer and Range reach upstream; all other client headers are dropped.
        val builder = Request.Builder().url(url)
        if (req.method == "HEAD") builder.head()
        stream.userAgent?.let { builder.header("User-Agent", it) }
        stream.referrer?.let { builder.header("Referer", it) }
        req.headers["range"]?.let { builder.header("Range", it) }

        // Connection errors and runtime exceptions from the call both become 502.
        val response = try {
            client.newCall(builder.build()).execute()
        } catch (_: IOException) {
            return respond(out, 502, "Bad Gateway")
        } catch (_: RuntimeException) {
            return respond(out, 502, "Bad Gateway")
        }

        // use closes the upstream body after relaying, also when writing to the client throws.
        response.use { relayResponse(it, req.method == "HEAD", stream, route.id, out) }
    }

    private fun relayResponse(
        response: Response,
        head: Boolean,
        stream: Stream,
        id: String,
        out: OutputStream
    ) {
        // Relative URIs resolve against the URL after any redirects the client followed, not
        // against the registered base.
        val finalUrl = response.request.url
        val contentType = response.header("Content-Type").orEmpty()
        // Either the content type or the path suffix is enough, e.g. a text/plain reply at
        // /live/index.m3u8 is still treated as HLS.
        val isHls = "mpegurl" in contentType.lowercase() ||
            finalUrl.encodedPath.lowercase().endsWith(".m3u8")
        val isDash = "dash+xml" in contentType.lowercase() ||
            finalUrl.encodedPath.lowercase().endsWith(".mpd")
        val body = response.body
        val headers = LinkedHashMap<String, String>()
        // CORS headers let browser-based players read the body and range headers.
        headers["Access-Control-Allow-Origin"] = "*"
        headers["Access-Control-Expose-Headers"] = "Content-Length, Content-Range, Accept-Ranges"
        if (contentType.isNotEmpty()) headers["Content-Type"] = contentType

        when {
            // Only complete successful non-HEAD replies are rewritten; a 206 body is just a byte
            // range and goes through the pass-through branch. The playlist is streamed line by
            // line without Content-Length, and Connection: close marks its end.
            response.isSuccessful && response.code != 206 && isHls && !head -> {
                headers["Content-Type"] = "application/vnd.apple.mpegurl"
                writeHead(out, response.code, headers)
                // Every output line ends in a single \n, whatever the upstream line endings were.
                val writer = OutputStreamWriter(out, Charsets.UTF_8).buffered()
                body.charStream().useLines { lines ->
                    lines.forEach { line ->
                        writer.write(rewriteHlsLine(line, finalUrl, id))
                        writer.write("\n")
                    }
                }
                writer.flush()
            }

            // DASH is read whole, up to 8 MiB, before the head is written, so an oversized
            // manifest closes the connection with no response at all and the exact Content-Length
            // of the rewritten bytes can be sent.
            response.isSuccessful && response.code != 206 && isDash && !head -> {
                val rewritten = rewriteDash(
                    readLimited(body.byteStream(), MAX_MANIFEST_BYTES),
                    finalUrl,
                    id
                ).toByteArray(Charsets.UTF_8)
                headers["Content-Length"] = rewritten.size.toString()
                writeHead(out, response.code, headers)
                out.write(rewritten)
            }

            else -> {
                // Errors, partial replies, HEAD and non-manifest bodies keep the upstream length
                // and range headers so seeking keeps working.
                PASS_HEADERS.forEach { name ->
                    response.header(name)?.let { headers[name] = it }
                }
                writeHead(out, response.code, headers)
                if (!head) {
                    // Copies in 16 KiB chunks until upstream reports end of stream.
                    val buffer = ByteArray(16 * 1024)
                    val src = body.byteStream()
                    while (true) {
                        val read = src.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                    }
                }
            }
        }
        out.flush()
    }

    // ------------------------------------------------------------------
    // Routen- und Manifestauflösung
    // ------------------------------------------------------------------

    private fun resolveUpstream(stream: Stream, route: Route): HttpUrl? {
        // A u= parameter wins over the path; its decoded URL is used as is, and a decode failure
        // gives null, which handle answers with 400.
        route.encodedUpstream?.let { encoded ->
            val decoded = runCatching {
                String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
            }.getOrNull() ?: return null
            return decoded.toHttpUrlOrNull()
        }
        val rest = route.rest
        // Ohne weiteren Pfad, oder nur mit dem Dateinamen und ohne Query,
        // gilt die registrierte URL selbst.
        if (rest.isEmpty() || (rest == stream.fileName && route.query == null)) return stream.base
        val queryTail = route.query?.let { "?$it" }.orEmpty()
        return if (rest.startsWith("~/")) {
            // Wiederhergestellter absoluter Pfad: ~/<scheme>/<authority>/<pfad>.
            val parts = rest.removePrefix("~/").split('/', limit = 3)
            if (parts.size < 2) return null
            val path = parts.getOrNull(2).orEmpty()
            "${parts[0]}://${parts[1]}/$path$queryTail".toHttpUrlOrNull()
        } else {
            // Relativ zur registrierten Basis-URL.
            stream.base.resolve("$rest$queryTail")
        }
    }

    private fun relayUrlFor(id: String, absolute: HttpUrl): String {
        allowedHosts += absolute.hostKey()
        val encoded = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(absolute.toString().toByteArray(Charsets.UTF_8))
        // Der letzte Pfadabschnitt bleibt als Dateiname sichtbar; das eigentliche
        // Ziel steckt Base64-kodiert im u=-Parameter.
        val name = absolute.encodedPathSegments.lastOrNull()?.ifEmpty { null } ?: "x"

        return "$origin/$token/$id/$name?u=$encoded"
    }

    /** Schreibt eine HLS-Zeile (URI-Zeile oder URI-Attribute) auf das Relais um. */
    private fun rewriteHlsLine(line: String, base: HttpUrl, id: String): String {
        // Whitespace-only lines are kept verbatim; URI lines are trimmed before resolving, so
        // surrounding spaces do not reach the output.
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return line

        // A tag such as #EXT-X-KEY:METHOD=AES-128,URI="key.bin" keeps its other attributes while
        // each URI value becomes a relay URL; a value that does not resolve stays untouched.
        return if (!trimmed.startsWith("#")) {
            // Segment-/Variantenzeile: relativ/absolut gegen die beantwortete Playlist.
            val abs = base.resolve(trimmed) ?: return line
            relayUrlFor(id, abs)
        } else if ("URI=\"" in trimmed) {
            // URI="..."-Attribute in Tag-Zeilen umschreiben.
            URI_ATTR.replace(line) { match ->
                val abs = base.resolve(match.groupValues[1]) ?: return@replace match.value
                "URI=\"${relayUrlFor(id, abs)}\""
            }
        } else {
            // Sonstige Tag-Zeilen bleiben unverändert.
            line
        }
    }

    private fun HttpUrl.hostKey(): String = "${host.lowercase()}:$port"

    /** Schreibt alle absoluten BaseURL-Angaben eines Manifests auf das Relais um. */
    private fun rewriteDash(xml: String, base: HttpUrl, id: String): String = BASE_URL.replace(xml) { match ->
        val value = match.groupValues[2].trim()
        // Only absolute BaseURL values are rewritten; relative ones stay unchanged.
        val abs = value.toHttpUrlOrNull() ?: return@replace match.value
        allowedHosts += abs.hostKey()
        val path = abs.encodedPath.removePrefix("/")
        val authority = if (abs.port == HttpUrl.defaultPort(abs.scheme)) abs.host else "${abs.host}:${abs.port}"
        val dir = "$origin/$token/$id/~/${abs.scheme}/$authority/$path"
        "${match.groupValues[1]}$dir${match.groupValues[3]}"
    }

    // ------------------------------------------------------------------
    // HTTP-Ausgabe
    // ------------------------------------------------------------------

    private fun respond(out: OutputStream, code: Int, reason: String) {
        // Write failures are ignored, since the connection is closed afterwards anyway.
        runCatching {
            writeHead(out, code, linkedMapOf("Access-Control-Allow-Origin" to "*", "Content-Length" to "0"), reason)
            out.flush()
        }
    }

    private fun respondSimple(socket: Socket, code: Int, reason: String) {
        // use closes the socket after the reply, which is how over-limit connections are released.
        socket.use { respond(it.getOutputStream(), code, reason) }
    }

    private fun writeHead(
        out: OutputStream,
        code: Int,
        headers: Map<String, String>,
        reason: String = reasonFor(code)
    ) {
        val sb = StringBuilder("HTTP/1.1 $code $reason\r\n")
        headers.forEach { (k, v) ->
            // CR/LF entfernen, damit ein Wert keine weiteren Header einschleusen kann.
            sb.append(k).append(": ").append(v.replace('\r', ' ').replace('\n', ' ')).append("\r\n")
        }
        // Every response carries these CORS lines and Connection: close, so each connection serves
        // exactly one request.
        sb.append("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n")
        sb.append("Access-Control-Allow-Headers: Range, Content-Type\r\n")
        sb.append("Connection: close\r\n\r\n")
        // ISO-8859-1 maps each char to one byte; characters outside it are replaced by '?'.
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
    }

    // ------------------------------------------------------------------
    // HTTP-Anfrage lesen + Ziel zerlegen
    // ------------------------------------------------------------------

    private class Req(val method: String, val target: String, val headers: Map<String, String>)

    @Throws(IOException::class)
    private fun readRequest(input: InputStream): Req? {
        /**
         * Needs a request line with at least three space-separated parts; header names are
         * lowercased, a repeated header keeps its last value, and lines without a colon are
         * skipped. Null comes back on end of stream before the blank line or once header text
         * passes 16 KiB.
         */
        val first = readLine(input) ?: return null
        val parts = first.split(' ')
        if (parts.size < 3) return null
        val headers = HashMap<String, String>()
        /**
         * Counts characters without line terminators.
         */
        var total = first.length
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            total += line.length
            if (total > MAX_HEADER_BYTES) return null
            val idx = line.indexOf(':')
            if (idx > 0) {
                headers[line.substring(0, idx).trim().lowercase()] = line.substring(idx + 1).trim()
            }
        }
        return Req(parts[0].uppercase(), parts[1], headers)
    }

    @Throws(IOException::class)
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        var c: Int
        // Reads byte by byte from the buffered stream, turning each byte into the char with the
        // same code; returns null on end of stream, even mid-line, or once a line passes 16 KiB,
        // and strips a trailing CR.
        while (sb.length <= MAX_HEADER_BYTES) {
            c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) break
            sb.append(c.toChar())
        }
        return if (sb.length > MAX_HEADER_BYTES) null else sb.toString().trimEnd('\r')
    }

    private class Route(
        val token: String,
        val id: String,
        val rest: String,
        // Query-String ohne u=-Parameter; null, wenn u= vorhanden oder die Query leer ist.
        val query: String?,
        val encodedUpstream: String?
    )

    // "/abc/3/a/b.ts?u=XYZ&t=1#f" gives token "abc", id "3", rest "a/b.ts", encodedUpstream "XYZ"
    // and query null, since the split limit of 3 keeps later slashes in rest.
    private fun parseTarget(target: String): Route? {
        if (!target.startsWith("/")) return null
        val q = target.indexOf('?')
        val pathOnly = (if (q >= 0) target.substring(0, q) else target).substringBefore('#')
        val query = if (q >= 0) target.substring(q + 1).substringBefore('#') else null
        val segs = pathOnly.removePrefix("/").split('/', limit = 3)
        if (segs.size < 2 || segs[0].isEmpty() || segs[1].isEmpty()) return null

        /**
         * The first u= part wins; when one is present the other query parameters are dropped.
         */
        val encodedUpstream = query?.split('&')
            ?.firstNotNullOfOrNull { part -> part.removePrefix("u=").takeIf { part.startsWith("u=") } }

        return Route(
            token = segs[0],
            id = segs[1],
            rest = segs.getOrNull(2).orEmpty(),
            query = if (encodedUpstream != null) null else query?.ifEmpty { null },
            encodedUpstream = encodedUpstream
        )
    }

    // ------------------------------------------------------------------
    // Hilfsfunktionen
    // ------------------------------------------------------------------

    private fun readLimited(input: InputStream, limit: Int): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            buffer.write(chunk, 0, read)
            // The limit is checked after each chunk, so the exception comes once more than 8 MiB
            // has arrived; handle's caller in acceptLoop swallows it.
            if (buffer.size() > limit) throw IOException("Manifest zu gross")
        }
        return buffer.toString(Charsets.UTF_8.name())
    }

    private fun randomToken(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // 16 random bytes give 32 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun reasonFor(code: Int): String = when (code) {
        200 -> "OK"
        204 -> "No Content"
        206 -> "Partial Content"
        301 -> "Moved Permanently"
        302 -> "Found"
        304 -> "Not Modified"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        416 -> "Range Not Satisfiable"
        500 -> "Internal Server Error"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        else -> "Status"
    }

    private class Stream(
        val base: HttpUrl,
        val userAgent: String?,
        val referrer: String?
    ) {
        val fileName: String = base.encodedPathSegments.lastOrNull()?.ifEmpty { null } ?: "stream"
    }

    companion object {
        private const val READ_TIMEOUT_MS = 15_000
        private const val MAX_HEADER_BYTES = 16 * 1024
        private const val MAX_MANIFEST_BYTES = 8 * 1024 * 1024
        // Upstream-Header, die bei unverändert durchgereichten Antworten mitgehen.
        private val PASS_HEADERS = listOf("Content-Length", "Content-Range", "Accept-Ranges")

        /**
         * Captures the quoted value of each URI attribute, including an empty one.
         */
        private val URI_ATTR = Regex("""URI="([^"]*)"""")
        /**
         * Groups are the opening tag with its attributes, the text value and the closing tag, so
         * the replacement can keep both tags.
         */
        private val BASE_URL = Regex("""(<BaseURL[^>]*>)([^<]*)(</BaseURL>)""")

        /**
         * Entscheidet, ob ein Abruf durch das Relais muss: bei einem eigenen, vom
         * Standard abweichenden User-Agent oder bei einem gesetzten Referrer.
         */
        fun needsRelay(
            userAgent: String?,
            referrer: String?,
            defaultUserAgent: String? = null
        ): Boolean {
            // True when the User-Agent is non-blank and differs from the default, ignoring case
            // and surrounding spaces, or when a referrer is set; ("Foo", null, "foo ") gives
            // false, while a null default makes any non-blank User-Agent custom.
            val ua = userAgent?.trim().orEmpty()
            val customUa = ua.isNotEmpty() &&
                !ua.equals(defaultUserAgent?.trim(), ignoreCase = true)
            val hasUpstreamHeaders = customUa || !referrer.isNullOrBlank()
            if (!hasUpstreamHeaders) return false
            return true
        }

        /**
         * Redirects are followed, so relayResponse sees the final URL and resolves manifest
         * entries against it.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
