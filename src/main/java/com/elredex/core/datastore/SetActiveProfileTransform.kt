package com.elredex.core.datastore

/** Switch the active profile. Any id is accepted. */
internal fun setActiveProfileTransform(prefs: UserPreferences, id: Long): UserPreferences =
    prefs.copy(activeProfileId = id)
