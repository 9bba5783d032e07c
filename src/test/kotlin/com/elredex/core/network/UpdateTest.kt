/*
 * Runs UpdateChecker and UpdateDownloader against a release-feed stub that serves files from a
 * temporary folder. There, release.json describes the latest release and every other file is an
 * asset. The first test checks tag parsing and version comparison. The second signs an asset with
 * a key made on the spot and checks that a valid download is kept and a changed one refused.
 * TestPgpKey builds the OpenPGP public key and detached signatures by hand, so OpenPgpVerifier can
 * be checked without a key file.
 */
package com.elredex.core.network

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.network.di.HttpClientFactory
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.update.OpenPgpVerifier
import com.elredex.core.network.update.UpdateChecker
import com.elredex.core.network.update.UpdateDownloader
import com.elredex.core.stubs.ReleaseFeedStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateTest {

    /**
     * Each test instance gets a new temporary folder and stub, and stop removes both after the
     * test.
     */
    private val folder = Files.createTempDirectory("releases").toFile()
    private val stub = ReleaseFeedStub(folder)
    private val base = stub.start()
    private val http = HttpClientFactory.create(false)

    @AfterEach
    fun stop() {
        stub.stop()
        folder.deleteRecursively()
    }

    /**
     * Rewrites the release description the stub serves: the name stays empty and the body becomes
     * the notes.
     */
    private fun release(tag: String) =
        File(folder, "release.json").writeText("""{"tag_name":"$tag","name":"","body":"Notizen","html_url":"$base/r"}""")

    @Test
    fun `update check compares versions and refuses a malformed tag`() = runBlocking<Unit> {
        release("v1.3.0-beta+7")
        File(folder, "app.jar").writeText("jar")
        val latest = UpdateChecker.withApiBase(http, C0reNetworkJson.default, "$base/").latest().ok()
        // The leading v is dropped from the version, and the empty name falls back to the tag.
        assertEquals(Triple("1.3.0-beta+7", "v1.3.0-beta+7", "Notizen"), Triple(latest.version, latest.name, latest.notes))
        // The asset size is taken from the file: 3 bytes for the text jar.
        assertEquals(listOf("app.jar" to 3L), latest.assets.map { it.name to it.size })
        assertTrue(UpdateChecker.isNewer("1.2.9", latest.version))
        // The prerelease 1.3.0-beta+7 is not newer than 1.3.0, so a release outranks its own
        // prereleases.
        assertFalse(UpdateChecker.isNewer("1.3.0", latest.version))
        // Version parts compare as numbers, so 10 is above 9; a text comparison would reverse
        // this.
        assertFalse(UpdateChecker.isNewer("1.10.0", "1.9.9"))

        release("nightly")
        // A tag that is not a version makes latest fail with AppError.Unknown.
        assertTrue((UpdateChecker.withApiBase(http, C0reNetworkJson.default, base).latest() as AppResult.Error).error is AppError.Unknown)
        // Surrounding spaces and the trailing slash are stripped from a loopback base with a port.
        // The other host, which has no port, gives null.
        assertEquals("http://127.0.0.1:1", UpdateChecker.localApiBaseOrNull(" http://127.0.0.1:1/ "))
        assertEquals(null, UpdateChecker.localApiBaseOrNull("http://192.0.2.1"))
    }

    @Test
    fun `a signed download is kept and a tampered one refused`() = runBlocking<Unit> {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val key = TestPgpKey(keys.public as RSAPublicKey, keys.private as RSAPrivateKey)
        val content = "c0re 1.3.0".toByteArray()
        release("v1.3.0")
        File(folder, "app.jar").writeBytes(content)
        File(folder, "app.jar.asc").writeText(key.sign(content))
        // The downloader takes the check as a function of data and signature, here pinned to the
        // test key and its fingerprint.
        val downloader = UpdateDownloader(http) { data, sig -> OpenPgpVerifier.verifyDetached(data, sig, key.armored, key.fingerprint) }
        val checker = UpdateChecker.withApiBase(http, C0reNetworkJson.default, base)

        val latest = checker.latest().ok()
        val target = File(folder, "out.jar")
        // On success, download returns the target file, which then holds exactly the asset's
        // bytes.
        assertEquals(target, downloader.download(latest, latest.assets.first { it.name == "app.jar" }, target).ok())
        assertEquals("c0re 1.3.0", target.readText())
        // Without the test key and fingerprint, the same signature does not verify.
        assertFalse(OpenPgpVerifier.verifyDetached(content, key.sign(content)))

        target.delete()
        // The asset changes but its .asc file still signs the old bytes, so verification must
        // fail.
        File(folder, "app.jar").writeBytes("c0re 1.3.1".toByteArray())
        val tampered = checker.latest().ok()
        assertTrue((downloader.download(tampered, tampered.assets.first { it.name == "app.jar" }, target) as AppResult.Error).error is AppError.Validation)
        // A refused download leaves neither the target nor its .part file behind.
        assertFalse(target.exists() || File(folder, "out.jar.part").exists())
    }

    /** An OpenPGP v4 RSA key made for the test, and detached binary signatures (SHA-256) by it. */
    private class TestPgpKey(private val public: RSAPublicKey, private val private: RSAPrivateKey) {
        /**
         * The public key body is a fixed header followed by the modulus and then the exponent,
         * each as an MPI.
         */
        private val body = ByteArrayOutputStream().apply {
            write(byteArrayOf(4, 0x65, 0, 0, 0, 1))
            write(mpi(public.modulus)); write(mpi(public.publicExponent))
        }.toByteArray()
        /**
         * The fingerprint is SHA-1 over a prefix byte, the body length as two big-endian bytes,
         * and then the body. It is also embedded in every signature's hashed area.
         */
        private val fp = MessageDigest.getInstance("SHA-1").apply {
            update(0x99.toByte()); update((body.size ushr 8).toByte()); update(body.size.toByte()); update(body)
        }.digest()
        val fingerprint: String = fp.joinToString("") { "%02X".format(it) }
        val armored = armor("PUBLIC KEY BLOCK", packet(6, body))

        fun sign(data: ByteArray): String {
            // The hashed area, its header and the trailer all enter both the digest and the RSA
            // signature after the data, so any change to them breaks verification. Only the low
            // byte of each length is written, so head must stay under 256 bytes; here it is 6 + 23
            // = 29.
            val hashed = byteArrayOf(22, 33, 4) + fp
            val head = byteArrayOf(4, 0, 1, 8, 0, hashed.size.toByte()) + hashed
            val trailer = byteArrayOf(4, -1, 0, 0, 0, head.size.toByte())
            // Only the first two digest bytes go into the packet. The RSA signature is computed
            // separately over the same bytes in the same order.
            val digest = MessageDigest.getInstance("SHA-256").apply { update(data); update(head); update(trailer) }.digest()
            val sig = Signature.getInstance("SHA256withRSA").apply {
                initSign(private); update(data); update(head); update(trailer)
            }.sign()
            // The packet body is the header, two zero bytes, the two digest bytes and the
            // signature as an MPI.
            return armor("SIGNATURE", packet(2, head + byteArrayOf(0, 0) + digest.copyOf(2) + mpi(BigInteger(1, sig))))
        }

        /**
         * An MPI is the bit length as two big-endian bytes, followed by the magnitude without
         * leading zero bytes. For example, a 2048-bit number starts with 8, 0.
         */
        private fun mpi(n: BigInteger): ByteArray {
            val bytes = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            return byteArrayOf((n.bitLength() ushr 8).toByte(), n.bitLength().toByte()) + bytes
        }

        private fun packet(tag: Int, payload: ByteArray): ByteArray {
            // Uses the two-byte length form: the payload size minus 192 is split, and 192 is added
            // to the high byte. A 300-byte payload is written as 192, 108. Payloads must be at
            // least 192 bytes long; both packets here are larger.
            val len = payload.size - 192
            return byteArrayOf((0xC0 or tag).toByte(), ((len ushr 8) + 192).toByte(), len.toByte()) + payload
        }

        /**
         * The armor is MIME base64, which breaks lines, placed between the BEGIN and END lines
         * after an empty header section.
         */
        private fun armor(kind: String, bytes: ByteArray) =
            "-----BEGIN PGP $kind-----\n\n${Base64.getMimeEncoder().encodeToString(bytes)}\n-----END PGP $kind-----\n"
    }
}
