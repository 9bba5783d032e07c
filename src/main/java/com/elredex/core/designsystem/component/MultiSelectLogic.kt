package com.elredex.core.designsystem.component

/**
 * Pure selection logic for a multi-select list.
 *
 * Every mutation returns a list and never throws on bad input — invalid indices,
 * duplicates and full lists are no-ops returning the same list.
 */
object MultiSelectLogic {

    /** Toggle [value]: remove if present; otherwise add at the end IF [maxEntries] allows. */
    fun toggle(selected: List<String>, value: String, maxEntries: Int): List<String> =
        when {
            // The minus operator drops only the first match. Neither toggle nor addCustom adds a
            // value that is already present, so lists built only through them stay unique.
            value in selected -> selected - value
            // A maxEntries of zero or below blocks every addition but still allows removal.
            selected.size >= maxEntries -> selected
            else -> selected + value
        }

    /**
     * Move the entry at [index] by [delta]. Out-of-range source OR target index is a
     * no-op (returns the same list).
     */
    fun move(selected: List<String>, index: Int, delta: Int): List<String> {
        val to = index + delta
        // Removing before inserting puts the entry at index to in the result: move([a, b, c], 0,
        // 2) gives [b, c, a].
        if (index !in selected.indices || to !in selected.indices) return selected
        val mutable = selected.toMutableList()
        val moved = mutable.removeAt(index)
        mutable.add(to, moved)
        return mutable
    }

    /**
     * Append the free-text [raw] through [sanitize] as a custom entry. A
     * sanitize-rejected value, a duplicate, or a full [maxEntries] list is a no-op
     * (returns the same list). Never removes or reorders other entries.
     */
    fun addCustom(
        selected: List<String>,
        raw: String,
        sanitize: (String) -> String?,
        maxEntries: Int,
    ): List<String> {
        // The duplicate check compares the sanitized value, not raw.
        val clean = sanitize(raw) ?: return selected
        return when {
            clean in selected -> selected
            selected.size >= maxEntries -> selected
            else -> selected + clean
        }
    }
}
