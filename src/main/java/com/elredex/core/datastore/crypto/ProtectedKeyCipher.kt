/*
 * Gives AesGcmCipher a function that returns a 32-byte AES key kept in a file. On the first
 * request for a path, the key is read from the file, or generated at random and written if the
 * file is missing. It is then cached by absolute path for the rest of the process. On Windows the
 * stored bytes are wrapped with DPAPI; elsewhere they are stored raw with owner-only POSIX
 * permissions.
 */
package com.elredex.core.datastore.crypto

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * [AesGcmCipher] mit Schlüssel aus einer Datei. Unter Windows ist die Datei per DPAPI an den
 * OS-User gebunden, sonst werden ihre Rechte auf den Besitzer beschränkt.
 */
class ProtectedKeyCipher(keyFile: File) : AesGcmCipher(
    key = { loadOrCreateKey(keyFile) },
) {
    companion object {
        private const val KEY_BYTES = 32

        private val cache = HashMap<String, SecretKey>()

        @Synchronized
        private fun loadOrCreateKey(file: File): SecretKey =
            cache.getOrPut(file.absolutePath) {
                val raw = if (file.isFile) unprotect(file.readBytes()) else createKey(file)
                SecretKeySpec(raw, "AES")
            }

        private fun createKey(file: File): ByteArray {
            val raw = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
            file.parentFile?.mkdirs()
            // Erst in eine temporäre Datei schreiben, dann umbenennen.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeBytes(protect(raw))
            restrictToOwner(tmp)
            // If renaming onto the target fails, the target is deleted and the rename retried
            // once; failure throws IllegalStateException.
            if (!tmp.renameTo(file)) {
                if (!file.delete() || !tmp.renameTo(file)) error("cannot store key")
            }
            return raw
        }

        private fun protect(raw: ByteArray): ByteArray =
            if (Platform.isWindows()) Crypt32Util.cryptProtectData(raw) else raw

        private fun unprotect(stored: ByteArray): ByteArray =
            if (Platform.isWindows()) Crypt32Util.cryptUnprotectData(stored) else stored

        private fun restrictToOwner(file: File) {
            if (Platform.isWindows()) return
            // Permission errors, for example on file systems without POSIX attributes, are
            // swallowed.
            runCatching {
                Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"))
            }
        }
    }
}
