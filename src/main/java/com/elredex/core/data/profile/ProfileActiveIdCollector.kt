/*
 * Maps each collected profile to its id and passes that id to the wrapped Long collector.
 */
package com.elredex.core.data.profile

import com.elredex.core.model.Profile
import kotlinx.coroutines.flow.FlowCollector

class ProfileActiveIdCollector(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<Profile> {
    override suspend fun emit(value: Profile) {
        downstream.emit(value.id)
    }
}
