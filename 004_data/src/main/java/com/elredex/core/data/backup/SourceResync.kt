package com.elredex.core.data.backup

interface SourceResync {
    /**
     * The Boolean result reports whether the resync for that source succeeded.
     */
    suspend fun resync(sourceId: Long): Boolean
}
