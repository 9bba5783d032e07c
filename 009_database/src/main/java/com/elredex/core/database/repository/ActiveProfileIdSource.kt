package com.elredex.core.database.repository

import kotlinx.coroutines.flow.Flow

interface ActiveProfileIdSource {
    /**
     * Nullable, so collectors must handle a null id as well as real ids.
     */
    val activeProfileId: Flow<Long?>
}
