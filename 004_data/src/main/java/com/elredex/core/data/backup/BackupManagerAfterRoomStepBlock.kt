package com.elredex.core.data.backup

internal open class BackupManagerAfterRoomStepBlock() {
    /**
     * A no-op by default, so subclasses override it only when needed.
     */
    protected open suspend fun afterRoomStep() {}
}
