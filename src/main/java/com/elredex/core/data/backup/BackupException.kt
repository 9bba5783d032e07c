/*
 * Reasons a backup could not be read, under one sealed parent so that a when can cover them all.
 * BackupCrypto throws the first two; UnsupportedVersion carries the schema number that was
 * refused.
 */
package com.elredex.core.data.backup

/** Why a backup (or a protected transfer) could not be read. */
sealed class BackupException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The password is wrong, or the data were changed: authentication failed. */
    class WrongPasswordOrCorrupt(cause: Throwable? = null) : BackupException("Wrong password or damaged file", cause)

    class InvalidFormat(message: String, cause: Throwable? = null) : BackupException(message, cause)

    class UnsupportedVersion(val schema: Int) : BackupException("Unsupported backup schema $schema")
}
