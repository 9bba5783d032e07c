package com.elredex.core.datastore

/**
 * Pushes a query to the front of the recent-search list, dedupes
 * case-insensitively, and caps the list at 10 entries.
 */
internal fun addSearchQueryTransform(prefs: UserPreferences, trimmed: String): UserPreferences {
    // The new query goes first and older case-insensitive matches drop out, so "foo" added to
    // ["Foo","bar"] gives ["foo","bar"].
    val list = (listOf(trimmed) + prefs.lastSearchQueries
        .filterNot { it.equals(trimmed, ignoreCase = true) })
        .take(10)
    return prefs.copy(lastSearchQueries = list)
}
