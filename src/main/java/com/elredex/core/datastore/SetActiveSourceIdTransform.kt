package com.elredex.core.datastore

/** Pure transform for [UserPreferences.activeSourceId]. Null, 0 and < 0 all clear. */
internal fun setActiveSourceIdTransform(prefs: UserPreferences, id: Long?): UserPreferences {
    // 0 is the one stored "none" value, so -5 and null both become 0.
    val normalised = if (id == null || id <= 0L) 0L else id
    return prefs.copy(activeSourceId = normalised)
}
