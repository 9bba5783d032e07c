/*
 * Exposes the chosen source id both as a flow and as a current value; All always reports null for
 * both.
 */
package com.elredex.core.database.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface ActiveSourceIdSource {
    val activeSourceId: Flow<Long?>
    val currentSourceId: Long?

    object All : ActiveSourceIdSource {
        override val activeSourceId: Flow<Long?> = flowOf(null)
        override val currentSourceId: Long? = null
    }
}
