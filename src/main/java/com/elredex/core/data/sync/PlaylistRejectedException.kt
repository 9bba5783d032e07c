package com.elredex.core.data.sync

/**
 * Die geladene Quelle wurde abgewiesen; [kind] nennt den Grund.
 */
class PlaylistRejectedException(val kind: SyncFailureKind) : Exception(kind.name)
