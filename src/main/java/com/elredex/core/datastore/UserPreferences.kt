package com.elredex.core.datastore

import com.elredex.core.model.PlayerSettings
import kotlinx.serialization.Serializable

/**
 * The whole user settings tree as one typed object; player settings are
 * nested (see model/PlayerSettings).
 */
@Serializable
data class UserPreferences(
    val player: PlayerSettings = PlayerSettings(),
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = false,
    /** Pure-black surfaces for OLED panels. */
    val oledBlack: Boolean = false,
    /** Glass-style visual effects. */
    val glassEffects: Boolean = true,
    val remindersEnabled: Boolean = true,
    /** Minutes before airtime a reminder should fire. */
    val reminderLeadMinutes: Int = 5,
    val hideLockedCategories: Boolean = false,
    /** EPG retention window (days). */
    val epgDaysToKeep: Int = 7,
    val backgroundSync: SyncInterval = SyncInterval.H12,
    /** Sync only when on Wi-Fi. */
    val syncWifiOnly: Boolean = false,
    /** Recent global search queries. */
    val lastSearchQueries: List<String> = emptyList(),
    val expertMode: Boolean = false,
    /** The active profile id. */
    val activeProfileId: Long = 1L,
    /** The active source id. */
    val activeSourceId: Long = 0L,
    /** Set while a restore is in progress. */
    val restoreInProgress: Boolean = false,
    /** Whether to check for updates automatically. */
    val autoUpdateCheck: Boolean = true,
    /** Epoch millis of the last update check. */
    val lastUpdateCheckMillis: Long = 0L,
    /** Default User-Agent strings. */
    val defaultUserAgents: List<String> = emptyList()
)
