/*
 * Exposes a profile flow as a flow of ids; each collect call starts its own upstream collection.
 */
package com.elredex.core.data.profile

import com.elredex.core.model.Profile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileActiveIdFlow(
    private val upstream: Flow<Profile>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(ProfileActiveIdCollector(collector))
    }
}
