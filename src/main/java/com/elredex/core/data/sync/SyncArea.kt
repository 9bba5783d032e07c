package com.elredex.core.data.sync

/** Bereich eines Abgleichs. */
enum class SyncArea { LIVE, MOVIES, SERIES }
