package com.elredex.core.datastore

/** Wipes the recent-search list. */
internal fun clearSearchHistoryTransform(prefs: UserPreferences): UserPreferences =
    prefs.copy(lastSearchQueries = emptyList())
