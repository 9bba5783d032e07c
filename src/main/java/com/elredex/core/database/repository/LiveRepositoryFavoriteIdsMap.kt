/*
 * Turns each emitted list of favorite ids into a set, dropping duplicates.
 */
package com.elredex.core.database.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun Flow<List<Long>>.favoriteIdSets(): Flow<Set<Long>> = map { it.toSet() }
