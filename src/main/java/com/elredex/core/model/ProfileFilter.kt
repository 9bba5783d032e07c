package com.elredex.core.model

/**
 * Pure profile gating. The lock data is profile-independent (a category's isLocked flag + the
 * locked-category set); WHO sees it depends on the active profile being a kids profile. A null
 * profile degrades SAFE: never hide, never prompt.
 */
object ProfileFilter {

    /** Categories this profile may see: a kids profile hides locked categories; anyone else sees all. */
    fun visibleCategories(categories: List<Category>, profile: Profile?): List<Category> =
        if (profile?.isKids == true) categories.filterNot { it.isLocked } else categories

    /**
     * The category ids to hard-exclude from a profile's browse (empty = exclude nothing).
     * For a kids profile this is the whole locked set; for a non-kids/unknown profile nothing is
     * hard-excluded.
     */
    fun hiddenCategoryIds(lockedIds: Set<Long>, profile: Profile?): Set<Long> =
        if (profile?.isKids == true) lockedIds else emptySet()

    /**
     * As above, with the global "hide locked categories" setting, which hides them from every
     * profile, and the parental session: while it is unlocked nothing is hidden.
     */
    fun hiddenCategoryIds(lockedIds: Set<Long>, profile: Profile?, hideLocked: Boolean, unlocked: Boolean): Set<Long> =
        if (!unlocked && (profile?.isKids == true || hideLocked)) lockedIds else emptySet()

    /**
     * Whether playing [categoryId] should be gated behind the parent PIN — derived from the
     * hard-excluded set.
     */
    fun isBlocked(categoryId: Long?, lockedIds: Set<Long>, profile: Profile?): Boolean =
        categoryId != null && categoryId in hiddenCategoryIds(lockedIds, profile)

    /**
     * Whether switching from [current] to [target] must be PIN-gated: only when the CURRENT
     * profile is kids, the target is a different profile AND the target is NOT kids. Kid↔Kid and
     * parent→anything never prompt. A null [current] degrades SAFE to no-prompt.
     */
    fun switchRequiresPin(current: Profile?, target: Profile): Boolean =
        current != null && current.isKids && current.id != target.id &&
            !target.isKids
}
