/*
 * Records how far one movie, episode or similar item was watched, together with what is needed to
 * resume it.
 */
package com.elredex.core.model

/** How far an item was watched; [contentKey] identifies it across sources. */
data class WatchProgress(
    val contentKey: String,
    val type: ProgressType,
    val itemId: Long,
    val title: String,
    val posterUrl: String? = null,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val isCompleted: Boolean = false,
) {
    /**
     * The key uses the enum constant's name, so renaming a ProgressType constant orphans the
     * progress rows already stored.
     */
    companion object {
        /** The stable key of an item, e.g. "MOVIE:42"; it is part of the stored primary key. */
        fun keyFor(type: ProgressType, itemId: Long): String = "${type.name}:$itemId"
    }
}
