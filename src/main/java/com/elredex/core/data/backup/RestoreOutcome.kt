/*
 * A restore result: a summary on success, or a rollback flag and cause.
 */
package com.elredex.core.data.backup

sealed interface RestoreOutcome {
    data class Success(val summary: BackupSummary) : RestoreOutcome
    data class Failed(val rolledBack: Boolean, val cause: Throwable) : RestoreOutcome
}
