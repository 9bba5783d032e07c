package com.elredex.core.data.transfer

import com.elredex.core.data.backup.BackupCrypto
import com.elredex.core.data.backup.BackupException
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.SourceType
import com.elredex.core.model.UserAgents
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URI
import java.security.SecureRandom
import java.util.Base64

/**
 * Cross-device source transfer wire format.
 *
 * Two variants share one prefix family so a receiver can branch cleanly:
 *  - **Plain** `C0RP-SRC1P:<base64url(json)>` — no credentials. Structured sources
 *    (Xtream/Plex/Jellyfin/Emby) are reduced to their base URL; other sources are only allowed
 *    when their URLs don't look secret-bearing and are sent without query or fragment.
 *  - **Encrypted** `C0RP-SRC1E:<base64url(envelope)>` — full fidelity, optionally carrying
 *    [SourceCredentials], encrypted with [BackupCrypto] under a publisher-chosen short code.
 *
 * All [decode] results are sanitized (name/URLs/UA/EPG offset bounded), returning a [SourceConfig]
 * plus the optional credentials.
 */
object SourceTransfer {

    private const val PREFIX_PLAIN = "C0RP-SRC1P:"
    private const val PREFIX_ENCRYPTED = "C0RP-SRC1E:"
    private const val MAX_TEXT_LENGTH = 8_000
    private const val MAX_NAME = 100
    private const val MAX_UA = 2_000
    private const val CODE_LENGTH = 12
    private const val CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val MAX_EPG_OFFSET = 1440

    /** Crockford-style 12-char Base32 code (no I/L/O/U) — safe to read aloud / type by hand. */
    fun newCode(random: SecureRandom = SecureRandom()): String {
        val sb = StringBuilder(CODE_LENGTH)
        repeat(CODE_LENGTH) {
            // 32 symbols give 5 bits per character, so 12 characters give 60 bits.
            sb.append(CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)])
        }
        return sb.toString()
    }

    /** Group a normalized code as `XXXX-XXXX-XXXX` for display. */
    fun formatCode(code: String): String = code.chunked(4).joinToString("-")

    /** Normalize user-typed code input: uppercase, strip non-alphanumerics, fold I/L→1, O→0. */
    fun normalizeCode(input: String): String =
        input.uppercase()
            .filter { it.isLetterOrDigit() }
            .map {
                // Codes are drawn from an alphabet without I, L and O, so these letters can only
                // come from mistyping 1 or 0; folding them lets such input still match.
                when (it) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> it
                }
            }
            .joinToString("")

    /** Discriminate plain/encrypted payloads before a passphrase/code prompt. */
    fun kindOf(text: String): Kind =
        when {
            // The length cap is checked before the prefixes, so oversized text is never decoded or
            // decrypted.
            text.length > MAX_TEXT_LENGTH -> Kind.INVALID
            text.startsWith(PREFIX_PLAIN) -> Kind.PLAIN
            text.startsWith(PREFIX_ENCRYPTED) -> Kind.ENCRYPTED
            else -> Kind.INVALID
        }

    /**
     * Build a share payload. With [includeCredentials] the payload is encrypted under [code], which
     * is then required; otherwise a plain payload is built, which throws when
     * [isPlainShareAllowed] rejects the source.
     */
    fun encode(
        source: SourceConfig,
        credentials: SourceCredentials?,
        includeCredentials: Boolean,
        code: CharArray? = null,
    ): String {
        val payload =
            if (includeCredentials) {
                require(code != null && code.isNotEmpty()) { "Code required for encrypted transfer" }
                // Full-fidelity payload; protected by the code-derived key.
                Payload(
                    name = source.name,
                    type = source.type,
                    url = source.url,
                    username = source.username,
                    epgUrl = source.epgUrl,
                    userAgent = source.userAgent,
                    epgOffsetMinutes = source.epgOffsetMinutes,
                    credentials = credentials,
                )
            } else {
                // Structured types always pass this gate; their URLs are reduced to a base URL
                // below instead.
                require(isPlainShareAllowed(source)) {
                    "Plain transfer not allowed: URL path may contain secrets"
                }
                val structured = source.type in STRUCTURED_TYPES
                // Structured sources collapse to their base URL; others keep their path without
                // query or fragment. A suspicious EPG URL of a structured source is dropped.
                val url =
                    if (structured) baseUrl(source.url) else stripSecrets(source.url)
                // For non-structured sources the EPG URL already passed the gate. For structured
                // ones a suspicious EPG URL becomes null instead of being shortened.
                val epg = source.epgUrl?.takeIf { !(structured && isPathSuspicious(it)) }?.let {
                    stripSecrets(it)
                }
                Payload(
                    name = source.name,
                    type = source.type,
                    url = url,
                    epgUrl = epg,
                    userAgent = source.userAgent,
                    epgOffsetMinutes = source.epgOffsetMinutes,
                    credentials = null,
                )
            }
        val json = json.encodeToString(Payload.serializer(), payload).toByteArray(Charsets.UTF_8)
        return if (includeCredentials) {
            // code is non-null here because the require above ran on the same includeCredentials
            // branch.
            PREFIX_ENCRYPTED + b64(BackupCrypto.encrypt(json, code!!))
        } else {
            // A plain payload is only Base64-encoded, so anyone holding the text can read it.
            PREFIX_PLAIN + b64(json)
        }
    }

    /** Decode either variant. Encrypted payloads require [code]. Sanitized result. */
    fun decode(text: String, code: CharArray? = null): DecodeResult {
        val jsonBytes =
            try {
                when (kindOf(text)) {
                    Kind.INVALID -> return DecodeResult.Invalid
                    Kind.PLAIN -> unb64(text.removePrefix(PREFIX_PLAIN))
                    Kind.ENCRYPTED -> {
                        // A missing code is reported as WrongCode rather than Invalid, so the
                        // caller can prompt for one instead of rejecting the payload.
                        if (code == null || code.isEmpty()) return DecodeResult.WrongCode
                        BackupCrypto.decrypt(unb64(text.removePrefix(PREFIX_ENCRYPTED)), code)
                    }
                }
            } catch (e: BackupException.WrongPasswordOrCorrupt) {
                // This must be caught before the general BackupException, or a wrong code would be
                // reported as Invalid.
                return DecodeResult.WrongCode
            } catch (e: BackupException) {
                return DecodeResult.Invalid
            } catch (e: IllegalArgumentException) {
                // The Base64 decoder throws IllegalArgumentException on malformed input.
                return DecodeResult.Invalid
            }
        val payload =
            try {
                json.decodeFromString(Payload.serializer(), String(jsonBytes, Charsets.UTF_8))
            } catch (e: Exception) {
                return DecodeResult.Invalid
            }
        return sanitize(payload)?.let { DecodeResult.Success(it) } ?: DecodeResult.Invalid
    }

    enum class Kind { INVALID, PLAIN, ENCRYPTED }

    data class Transferred(val source: SourceConfig, val credentials: SourceCredentials?)

    sealed interface DecodeResult {
        data class Success(val transferred: Transferred) : DecodeResult
        data object WrongCode : DecodeResult
        data object Invalid : DecodeResult
    }

    @Serializable
    private data class Payload(
        val v: Int = 1,
        val name: String,
        val type: SourceType,
        val url: String,
        val username: String? = null,
        val epgUrl: String? = null,
        val userAgent: String? = null,
        val epgOffsetMinutes: Int = 0,
        val credentials: SourceCredentials? = null,
    )

    private val json = Json {
        /**
         * Unknown fields in a payload are skipped instead of failing the decode.
         */
        ignoreUnknownKeys = true
        /**
         * This makes v and the other defaulted fields always appear in the JSON, so sanitize sees
         * an explicit version.
         */
        encodeDefaults = true
    }

    private val STRUCTURED_TYPES = setOf(
        SourceType.XTREAM, SourceType.PLEX, SourceType.JELLYFIN, SourceType.EMBY,
    )

    /** URL path segments that name a secret outright (`/token`, `/key`, `/user`, `/pass` ...). */
    private val SECRET_SEGMENTS = setOf(
        "token", "key", "apikey", "api_key", "auth", "user", "username", "pass", "password", "secret",
    )

    /**
     * Key-material shape: 16 or more of `[A-Za-z0-9_=+-]`. A matching segment is treated as a
     * secret when it also holds a digit and either a letter or at least 24 characters.
     */
    private val SECRET_LIKE = Regex("[A-Za-z0-9_=+-]{16,}")

    /** True when a plain (unencrypted) share of [source] is allowed. */
    fun isPlainShareAllowed(source: SourceConfig): Boolean =
        source.type in STRUCTURED_TYPES || (!isPathSuspicious(source.url) && source.epgUrl?.let { !isPathSuspicious(it) } != false)

    /**
     * True when `url`'s path may embed a secret, or when it can't be parsed or has no host.
     * Used both by the plain-share gate and to decide whether to drop a path before sharing.
     */
    fun isPathSuspicious(url: String): Boolean {
        // Unparseable or host-less URLs count as suspicious, so the plain-share gate rejects them.
        val uri = try { URI(url) } catch (e: Exception) { return true }
        if (uri.host == null) return true
        // Empty segments from "//" or a trailing slash are dropped, so the Xtream check counts
        // only real segments.
        val segs = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        val hasQuery = !uri.rawQuery.isNullOrEmpty()
        // Xtream-style `/live|movie|series|timeshift/<user>/<pass>/...` paths.
        if (segs.size >= 3 && segs[0].lowercase() in XTREAM_PREFIXES) return true
        // Credential segment by name, a known endpoint with a query, or a secret-shaped value.
        val endpoints = setOf("get.php", "player_api.php", "xmltv.php", "panel_api.php")
        for (s in segs) {
            val lower = s.lowercase()
            if (lower in SECRET_SEGMENTS) return true
            if (hasQuery && lower in endpoints) return true
            // For example, "abc123def456ghi7" (16 chars, letters and digits) is flagged, and so
            // are 24 digits, but 16 digits alone are not.
            if (SECRET_LIKE.matches(s) && s.any { it.isDigit() } &&
                (s.any { it.isLetter() } || s.length >= 24)
            ) return true
        }
        return false
    }

    /** Scheme, host and port, plus the path unless it looks secret-bearing. */
    private fun baseUrl(url: String): String = try {
        val uri = URI(url)
        val host = uri.host
        if (host == null) {
            stripToOrigin(url)
        } else {
            // Drop the path when it may carry a secret.
            val path = if (isPathSuspicious(url)) "" else uri.path
            // Userinfo, query and fragment are passed as null, so they are dropped. A port of -1
            // is omitted, and an empty path leaves only scheme, host and port.
            URI(uri.scheme, null, host, uri.port, path, null, null).toString()
        }
    } catch (e: Exception) {
        stripToOrigin(url)
    }

    private fun stripToOrigin(url: String): String {
        val idx = url.indexOf("://")
        // Without a scheme separator the result is an empty string.
        if (idx < 0) return ""
        val rest = url.substring(idx + 3).substringAfterLast('@').substringBefore('/').substringBefore('?').substringBefore('#')
        return url.substring(0, idx + 3) + rest
    }

    /**
     * Drop query, fragment and userinfo, keeping scheme/host/port/path. Without a parsable host
     * only the query and fragment are dropped.
     */
    fun stripSecrets(url: String): String = try {
        val uri = URI(url)
        val host = uri.host
        if (host == null) url.substringBefore('?').substringBefore('#') else
            URI(uri.scheme, null, host, uri.port, uri.path, null, null).toString()
    } catch (e: Exception) {
        // Unparseable input: still strip query and fragment.
        url.substringBefore('?').substringBefore('#')
    }

    private val XTREAM_PREFIXES = setOf("live", "movie", "series", "timeshift")

    /** Bound and validate a decoded payload; null when it is unusable. */
    private fun sanitize(p: Payload): Transferred? {
        if (p.v != 1) return null
        // The name is trimmed before the 100-char cap. A name that is empty after trimming rejects
        // the whole payload.
        val name = p.name.trim().take(MAX_NAME)
        val url = p.url.trim()
        // An EPG URL that fails isHttpUrl is dropped, but an invalid main URL rejects the payload.
        if (!isHttpUrl(url) || name.isEmpty()) return null
        // The EPG offset is clamped to ±1440 minutes (24 hours). Credentials are passed through as
        // decoded.
        return Transferred(
            source = SourceConfig(
                name = name,
                type = p.type,
                url = url,
                username = p.username?.trim()?.takeIf { it.isNotEmpty() },
                epgUrl = p.epgUrl?.trim()?.takeIf { isHttpUrl(it) },
                userAgent = UserAgents.format(UserAgents.parse((p.userAgent ?: "").take(MAX_UA))),
                epgOffsetMinutes = p.epgOffsetMinutes.coerceIn(-MAX_EPG_OFFSET, MAX_EPG_OFFSET),
            ),
            credentials = p.credentials,
        )
    }

    private fun isHttpUrl(url: String): Boolean {
        val lower = url.lowercase()
        return (lower.startsWith("http://") || lower.startsWith("https://")) &&
            lower.length > 8 &&
            url.none { it.isWhitespace() }
    }

    /**
     * The output is URL-safe and unpadded, which the URL decoder below accepts.
     */
    private fun b64(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun unb64(text: String): ByteArray =
        Base64.getUrlDecoder().decode(text)
}
