/*
 * Checks an OpenPGP detached signature over a byte array against one RSA v4 public key, using only
 * JDK crypto. verifyDetached dearmors the key, parses its first public-key packet, and rejects it
 * unless its SHA-1 fingerprint equals the expected hex. It then takes the first signature packet,
 * checks the issuer subpackets and the two-byte digest prefix, and verifies the RSA signature with
 * the JCA. Parsers throw on malformed input, and verifyDetached turns every exception into false.
 */
package com.elredex.core.network.update

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

/**
 * Minimale, abhaengigkeitsfreie OpenPGP-Verifikation (RSA v4 + detached Sig).
 */
object OpenPgpVerifier {

    /**
     * Compared case-insensitively with the fingerprint computed from EMBEDDED_KEY_ARMOR, so the
     * key block is used only if both agree.
     */
    const val EMBEDDED_FINGERPRINT = "FF840C31127D19B79FA58540AA680D5E0E4B9FF5"

    internal val EMBEDDED_KEY_ARMOR = "-----BEGIN PGP PUBLIC KEY BLOCK-----\n" +
        "\n" +
        "mQINBGsSDoABEACvtstHkFAbp8ueHJlPspi4M6S73H/TR53YSaQfqevqG2X8QVZ/\n" +
        "/+NpyLPrYPDyiUZMH9GZAAEujGDWmmYvr/HRT63Jnwu9xiFFvsf9i8GHM9xQ7LXd\n" +
        "i9XxUDseje4PSHGMZvOGzxF5gtPx3vnV9QJDkbOjutOTubOdP3Tw0/IP52hecmsl\n" +
        "XeIczIQroLoPUwoYz4S/AOc5jlrIE9nttqDcoq3zN2l4hZZ3cDEuFtulHjw0W5i0\n" +
        "a1A3BwIZAojcqMFxvmde7pnwi3mky0ZzkxXe9KPOImvAgcZtRGqqVRf6pnPx3rmq\n" +
        "SyBsq6Fxp6iDlOSbU7aWTXpUwiQXimnPvlTt999uQVLEvoL1MWJHODN0S5aZNGpp\n" +
        "4TMywGRfzvm/w3kXDCmjpJQm7YvR4WpWbUEuGBbqGXkkQtxf0cljz6yK57XrZ4VC\n" +
        "b5JoluCZe0OQA47pdFS9jjeMnBbsiaQMaXIAfahFtAAQdIg3X5af50AFzpyZpZsZ\n" +
        "vGUo3x+yD/PfJLCfZs0/jySgWCkd8cp/8HHtJ7etbsWp5lt5MV75/QI1KsrOHcBb\n" +
        "MHJCEiIeYFR4oNi4JZD2iDlvi2V6Rznr3l4I2aZ36eWTNd0MH8ZyWLXirsJUY89z\n" +
        "uzukuJveFDlNyCACWtyQa6Y/pZisDTUutoC0mSVVKmx8xlMMALD8v219hwARAQAB\n" +
        "tCtDMHJlUGxheWVyIExpbnV4IFBhY2thZ2VzIDxub3JlcGx5QGMwcmUucHc+iQJU\n" +
        "BBMBCgA+FiEE/4QMMRJ9GbefpYVAqmgNXg5Ln/UFAmsSDoACGwMFCQlmAYAFCwkI\n" +
        "BwIGFQoJCAsCBBYCAwECHgECF4AACgkQqmgNXg5Ln/XjFBAAhCuzYsNF3CLwRHYn\n" +
        "DeL3ggGfodk0v67t3XmPEx0RJTHjVzXbdEuRdlNUJEFy2zIS2o9iB7eu0ujFr3K3\n" +
        "ZAC1LIozNAHXb4NKrv9gNftAu93isym959T8B6X+RwHwqvLcu9uY+h1lcQoK090v\n" +
        "rqrrmsnuky3/A3HhVzHVGZjvAcd3YBJMzhRehzAY01hT0mXUi3i5rHgk6qu179WO\n" +
        "GBE4sgiTEQwQtFWMbW1PmhIIJmIdYOhE492GX42dQRJCtNm6fKi8pBFRmgJPWWHh\n" +
        "TOw8A33XM31H+NWFrgbVJg5area3hJU5UwRHcPZXS7s/KMGz9m71rucZUtWU3nkc\n" +
        "ifKDP65phJ2zDAosy20xl5V06hpCEthS0vohScdb9t3B0OQ3MpRCrLFF+64tM3N0\n" +
        "Jdm6iGFymUNj8tgdmGfntM1HpE4t8plDv7cj4/CJuTOL0LuMEqFNl4FFUSt7Zu/m\n" +
        "oB70lQDGRfc/m4IfWkTm2pTkSd6tFQq5Nlz0ahCQINIf6rQr/MdqZBxOAXHJzp6B\n" +
        "WQ6nr98w1VvuvxLjaqwRQkgdHknMdbNVmbxHBk4gCL6gwhIKhNEXiHNnsPwMT7Rb\n" +
        "pFNMTaDjzo3ZKr7tbjs+JtxTw9SusE6fXNiVB4DiI56flL/YKRgAVJJUt7njRggF\n" +
        "/Qb8wNbW/OX7wUFPNH5tyhiqT7A=\n" +
        "=mu4Q\n" +
        "-----END PGP PUBLIC KEY BLOCK-----"

    /**
     * Uses the embedded key and fingerprint. Returns false rather than throwing on any bad input.
     */
    fun verifyDetached(data: ByteArray, armoredSignature: String): Boolean {
        return verifyDetached(data, armoredSignature, EMBEDDED_KEY_ARMOR, EMBEDDED_FINGERPRINT)
    }

    internal fun verifyDetached(
        data: ByteArray,
        armoredSignature: String,
        armoredKey: String,
        expectedFingerprintHex: String,
    ): Boolean {
        // runCatching also catches index errors that the packet readers can raise on truncated
        // data, so those become false as well.
        return runCatching {
            val key = parsePublicKey(dearmor(armoredKey)) ?: return false
            if (!key.fingerprintHex.equals(expectedFingerprintHex, ignoreCase = true)) return false

            val packets = readPackets(dearmor(armoredSignature))
            // Only the first signature packet counts, and any later ones are ignored. If none is
            // present, the result is false.
            val sigPacket = packets.firstOrNull { it.first == TAG_SIGNATURE }?.second ?: return false
            verify(data, sigPacket, key)
        }.getOrDefault(false)
    }

    /**
     * The modulus and exponent feed the JCA key. The 20-byte SHA-1 fingerprint feeds the issuer
     * checks.
     */
    internal class PublicKey(
        val modulus: BigInteger,
        val exponent: BigInteger,
        val fingerprint: ByteArray,
    ) {
        val fingerprintHex: String get() = toHex(fingerprint)
        /**
         * The key ID is the last 8 of the 20 fingerprint bytes, which is the value compared
         * against issuer key ID subpackets.
         */
        val keyId: ByteArray get() = fingerprint.copyOfRange(12, 20)
    }

    internal fun parsePublicKey(binary: ByteArray): PublicKey? {
        // Byte 0 is the version, bytes 1 to 4 are the creation time, and byte 5 is the algorithm.
        // MPIs therefore start at offset 6.
        val p = readPackets(binary).firstOrNull { it.first == TAG_PUBLIC_KEY }?.second ?: return null
        if (p.size < 6 || p[0].toInt() != 4 || p[5].toInt() != 1) return null // nur RSA v4
        var i = 6
        // readMpi returns the value and the next offset. The offset is carried over so that e is
        // read right after n.
        val n = readMpi(p, i).also { i = it.second }.first
        val e = readMpi(p, i).first
        // This is the v4 fingerprint: SHA-1 over 0x99, the two-byte body length and the body. For
        // example, a body of 525 bytes gives the length bytes 0x02 0x0D.
        val fp = MessageDigest.getInstance("SHA-1").apply {
            update(0x99.toByte())
            update((p.size ushr 8).toByte()); update(p.size.toByte())
            update(p)
        }.digest()
        return PublicKey(n, e, fp)
    }

    private fun verify(data: ByteArray, p: ByteArray, key: PublicKey): Boolean {
        // Byte 0 must be version 4. Type 0 is a binary-document signature and algorithm 1 is RSA.
        // Other hash IDs return false.
        if (p.size < 10 || p[0].toInt() != 4) return false
        val type = p[1].toInt() and 0xff
        val pkAlgo = p[2].toInt() and 0xff
        val hashAlgo = p[3].toInt() and 0xff
        if (type != 0 || pkAlgo != 1) return false

        val (digest, jcaAlg) = when (hashAlgo) {
            8 -> "SHA-256" to "SHA256withRSA"
            10 -> "SHA-512" to "SHA512withRSA"
            else -> return false
        }

        // The layout is hashed length at offset 4, hashed subpackets, unhashed length, unhashed
        // subpackets, two digest-prefix bytes, and then the signature MPI. Each length is
        // bounds-checked before it is used.
        val hashedLen = u16(p, 4)
        if (6 + hashedLen + 2 > p.size) return false
        val hashedEnd = 6 + hashedLen
        val unhashedLen = u16(p, hashedEnd)
        val afterUnhashed = hashedEnd + 2 + unhashedLen
        if (afterUnhashed + 2 > p.size) return false
        val left16 = p.copyOfRange(afterUnhashed, afterUnhashed + 2)
        val sigInt = readMpi(p, afterUnhashed + 2).first

        // Prüfe Issuer-Bind in hashed+unhashed Subpackets.
        if (!issuerMatches(
                p.copyOfRange(6, hashedEnd),
                p.copyOfRange(hashedEnd + 2, hashedEnd + 2 + unhashedLen),
                key,
            )
        ) return false

        // The signed hash covers the data, then the packet from version through the hashed
        // subpackets, then the trailer 0x04 0xFF and that span's length as four big-endian bytes.
        // For example, 10 hashed subpacket bytes give hashedEnd 16 and the trailer 04 FF 00 00 00
        // 10.
        val md = MessageDigest.getInstance(digest).apply {
            update(data)
            update(p, 0, hashedEnd)
            update(byteArrayOf(0x04, 0xff.toByte()))
            val len = hashedEnd.toLong()
            update(byteArrayOf((len shr 24).toByte(), (len shr 16).toByte(), (len shr 8).toByte(), len.toByte()))
        }.digest()
        // This cheap check against the stored first two digest bytes rejects a mismatch before any
        // RSA work is done.
        if (md[0] != left16[0] || md[1] != left16[1]) return false

        // The signature must be exactly the modulus length. For a 4096-bit modulus k is 512, so a
        // sign byte that makes toByteArray return 513 bytes is trimmed, and a shorter value is
        // left-padded with zeros.
        val k = (key.modulus.bitLength() + 7) / 8
        var sig = sigInt.toByteArray()
        if (sig.size > k) sig = sig.copyOfRange(sig.size - k, sig.size)
        if (sig.size < k) sig = ByteArray(k - sig.size) + sig

        val pub = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(key.modulus, key.exponent))
        // Signature recomputes the same digest input itself, so it gets the same update sequence
        // as the MessageDigest above.
        return Signature.getInstance(jcaAlg).apply {
            initVerify(pub)
            update(data)
            update(p, 0, hashedEnd)
            update(byteArrayOf(0x04, 0xff.toByte()))
            val len = hashedEnd.toLong()
            update(byteArrayOf((len shr 24).toByte(), (len shr 16).toByte(), (len shr 8).toByte(), len.toByte()))
        }.verify(sig)
    }

    /**
     * Subpacket 33, carrying version 4 plus 20 bytes, is the issuer fingerprint. Subpacket 16,
     * carrying 8 bytes, is the issuer key ID. Any mismatch fails at once. If a fingerprint
     * subpacket appears, it decides the result. Otherwise a matching key ID is required, and with
     * neither present the result is false.
     */
    private fun issuerMatches(hashed: ByteArray, unhashed: ByteArray, key: PublicKey): Boolean {
        var fpSeen = false
        var fpOk = false
        var idOk = false
        for ((type, d) in subpackets(hashed) + subpackets(unhashed)) {
            if (type == 33 && d.size == 21 && d[0].toInt() == 4) {
                fpSeen = true
                if (!d.copyOfRange(1, 21).contentEquals(key.fingerprint)) return false
                fpOk = true
            } else if (type == 16 && d.size == 8) {
                if (!d.contentEquals(key.keyId)) return false
                idOk = true
            }
        }
        return if (fpSeen) fpOk else idOk
    }

    /**
     * Each subpacket length counts the type byte plus the data. For example, first byte 200 and
     * next byte 10 give ((200-192)<<8)+10+192 = 2250. Malformed input stops the loop and returns
     * what was parsed so far.
     */
    private fun subpackets(b: ByteArray): List<Pair<Int, ByteArray>> {
        val out = ArrayList<Pair<Int, ByteArray>>()
        var i = 0
        while (i < b.size) {
            val f = b[i].toInt() and 0xff
            val len: Int
            when {
                f < 192 -> { len = f; i += 1 }
                f < 255 -> { if (i + 1 >= b.size) break; len = ((f - 192) shl 8) + (b[i + 1].toInt() and 0xff) + 192; i += 2 }
                else -> { if (i + 4 >= b.size) break; len = u32(b, i + 1); i += 5 }
            }
            if (len < 1 || i + len > b.size) break
            // Masking with 0x7f drops the critical bit, so critical and non-critical subpackets
            // are matched alike.
            val type = b[i].toInt() and 0x7f
            out += type to b.copyOfRange(i + 1, i + len)
            i += len
        }
        return out
    }

    /**
     * Both header formats are handled. A set bit 6 means the new format, where the tag is the low
     * six bits and lengths use the one-, two- or five-byte scheme, and partial lengths throw. In
     * the old format, bits 5 to 2 hold the tag and bits 1 to 0 choose a length of 1, 2 or 4 bytes,
     * or the rest of the input.
     */
    private fun readPackets(b: ByteArray): List<Pair<Int, ByteArray>> {
        val out = ArrayList<Pair<Int, ByteArray>>()
        var i = 0
        while (i < b.size) {
            val h = b[i].toInt() and 0xff
            require(h and 0x80 != 0) { "Kein OpenPGP-Paket" }
            i++
            var tag: Int
            var len: Int
            if (h and 0x40 != 0) {
                tag = h and 0x3f
                val f = b[i].toInt() and 0xff
                when {
                    f < 192 -> { len = f; i += 1 }
                    f < 224 -> { len = ((f - 192) shl 8) + (b[i + 1].toInt() and 0xff) + 192; i += 2 }
                    f == 255 -> { len = u32(b, i + 1); i += 5 }
                    else -> throw IllegalArgumentException("Partial-Laenge nicht unterstuetzt")
                }
            } else {
                tag = (h shr 2) and 0x0f
                when (h and 0x03) {
                    0 -> { len = b[i].toInt() and 0xff; i += 1 }
                    1 -> { len = u16(b, i); i += 2 }
                    2 -> { len = u32(b, i); i += 4 }
                    else -> { len = b.size - i }
                }
            }
            require(len >= 0 && i + len <= b.size) { "Paketlaenge ungueltig" }
            out += tag to b.copyOfRange(i, i + len)
            i += len
        }
        return out
    }

    /**
     * The two-byte bit count is rounded up to whole bytes: 2048 bits give 256 bytes and 17 bits
     * give 3. The value is read as unsigned.
     */
    private fun readMpi(b: ByteArray, pos: Int): Pair<BigInteger, Int> {
        val bits = u16(b, pos)
        val n = (bits + 7) / 8
        require(pos + 2 + n <= b.size) { "MPI ungueltig" }
        return BigInteger(1, b.copyOfRange(pos + 2, pos + 2 + n)) to (pos + 2 + n)
    }

    private fun u16(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    /**
     * Lengths above Int.MAX_VALUE are rejected, so later offset arithmetic stays within Int.
     */
    private fun u32(b: ByteArray, i: Int): Int {
        val v = (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()
        require(v <= Int.MAX_VALUE) { "Laenge zu gross" }
        return v.toInt()
    }

    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02X".format(it) }

    /**
     * Header lines are skipped up to the first blank line after BEGIN. If there is no blank line,
     * no body is read. Lines starting with '=' are the checksum, and the last such line wins. All
     * other lines are joined and Base64-decoded.
     */
    internal fun dearmor(armored: String): ByteArray {
        val lines = armored.lines().map { it.trim() }
        val begin = lines.indexOfFirst { it.startsWith("-----BEGIN PGP ") }
        val end = lines.indexOfFirst { it.startsWith("-----END PGP ") }
        require(begin >= 0 && end > begin) { "Armor fehlt" }

        var i = begin + 1
        while (i < end && lines[i].isNotEmpty()) i++
        val b64 = StringBuilder()
        var crc: String? = null
        for (j in (i + 1) until end) {
            val l = lines[j]
            if (l.startsWith("=")) crc = l.substring(1) else b64.append(l)
        }
        val bin = Base64.getDecoder().decode(b64.toString())
        // The checksum is optional. When present it must decode to three bytes whose big-endian
        // value equals crc24 of the decoded body.
        crc?.let {
            val c = Base64.getDecoder().decode(it)
            require(c.size == 3) { "CRC ungueltig" }
            val expected = ((c[0].toInt() and 0xff) shl 16) or ((c[1].toInt() and 0xff) shl 8) or (c[2].toInt() and 0xff)
            require(crc24(bin) == expected) { "CRC24 stimmt nicht" }
        }
        return bin
    }

    /**
     * This is the OpenPGP armor CRC-24: bytes are shifted in from bit 16, and the polynomial is
     * applied whenever bit 24 is set. The result is masked to 24 bits.
     */
    internal fun crc24(data: ByteArray): Int {
        var crc = 0xb704ce
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xff) shl 16)
            repeat(8) {
                crc = crc shl 1
                if (crc and 0x1000000 != 0) crc = crc xor 0x1864cfb
            }
        }
        return crc and 0xffffff
    }

    private const val TAG_PUBLIC_KEY = 6
    private const val TAG_SIGNATURE = 2
}
