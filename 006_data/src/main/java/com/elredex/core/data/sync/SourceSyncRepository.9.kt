package com.elredex.core.data.sync

import com.elredex.core.common.AppResult
import javax.inject.Singleton

@Singleton
class SourceSyncRepository {
    private fun <T> AppResult<T>.orThrow(): T = when (this) {
        is AppResult.Success -> data
        is AppResult.Error -> {
            val (kind, detail) = SyncFailureKind.of(error)
            throw SyncException(kind, detail)
        }
    }

    /**
     * Non-fatal counterpart of orThrow: an error adds an AREA_FAILED warning instead of throwing;
     * success adds nothing.
     */
    private fun AppResult<*>.onFailureWarn(area: SyncArea, warnings: MutableList<SyncWarning>) {
        if (this is AppResult.Error) {
            val (kind, detail) = SyncFailureKind.of(error)
            warnings += SyncWarning(
                code = SyncWarningCode.AREA_FAILED,
                area = area,
                kind = kind,
                detail = detail,
            )
        }
    }

    private companion object

    /**
     * The message carries only the kind's name; detail is kept in its own field.
     */
    class SyncException(
        val kind: SyncFailureKind,
        val detail: String? = null,
    ) : Exception(kind.name)

}
