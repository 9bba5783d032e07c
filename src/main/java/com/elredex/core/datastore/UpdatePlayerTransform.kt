package com.elredex.core.datastore

import com.elredex.core.model.PlayerSettings

/** Pure transform over [UserPreferences.player]. */
internal fun updatePlayerTransform(
    prefs: UserPreferences,
    transform: (PlayerSettings) -> PlayerSettings,
): UserPreferences = prefs.copy(player = transform(prefs.player))
