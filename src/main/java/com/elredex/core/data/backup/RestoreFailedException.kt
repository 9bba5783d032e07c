/*
 * Signals a failed backup restore and records whether changes were rolled back.
 */
package com.elredex.core.data.backup

class RestoreFailedException(val rolledBack: Boolean, cause: Throwable) : Exception("Backup restore failed", cause)
