package com.elredex.core.data.sync

/** Abschnitt eines Abgleichlaufs. */
enum class SyncPhase { CONNECTING, CHANNELS, MOVIES, SERIES, EPG, CLEANUP }
