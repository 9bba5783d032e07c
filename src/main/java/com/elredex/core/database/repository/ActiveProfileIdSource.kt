package com.elredex.core.database.repository

import kotlinx.coroutines.flow.Flow

interface ActiveProfileIdSource {
    /** The active profile's id; favourites and progress are scoped by it. */
    val activeProfileId: Flow<Long>
}
