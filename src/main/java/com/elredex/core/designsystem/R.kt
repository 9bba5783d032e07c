/*
 * Holds integer ids for the design system's strings and a reverse table from each id to a
 * "string/<name>" key. The map and the string object hold the same 29 ids, one per name, so adding
 * a string means adding both a constant and a matching map entry.
 */
package com.elredex.core.designsystem

object R {
    /**
     * No plural resources are declared, so there are no plural ids to look up.
     */
    object plurals {}

    /**
     * Directory path string kept beside the id table, declared const so it is a compile-time
     * constant.
     */
    const val RESOURCE_DIR = "c0re-strings/com.elredex.core.designsystem"
    /**
     * Reverse lookup from id to key, where each key is a constant name below prefixed with
     * "string/". For example, 2130706433 gives "string/c0re_retry", and an id with no entry gives
     * null from names[id].
     */
    val names: Map<Int, String> = mapOf(
        2130706433 to "string/c0re_retry",
        2130706434 to "string/c0re_error_title",
        2130706435 to "string/c0re_loading",
        2130706436 to "string/c0re_live",
        2130706437 to "string/c0re_show_all",
        2130706438 to "string/c0re_progress_watched",
        2130706439 to "string/c0re_profile_switch",
        2130706440 to "string/c0re_profile_active",
        2130706441 to "string/c0re_profile_default_name",
        2130706442 to "string/c0re_profile_sheet_title",
        2130706443 to "string/c0re_profile_close",
        2130706444 to "string/c0re_profile_pin_title",
        2130706445 to "string/c0re_profile_pin_label",
        2130706446 to "string/c0re_profile_pin_confirm",
        2130706447 to "string/c0re_profile_pin_cancel",
        2130706448 to "string/c0re_profile_pin_required",
        2130706449 to "string/c0re_profile_pin_wrong",
        2130706450 to "string/c0re_profile_pin_locked",
        2130706451 to "string/c0re_back",
        2130706452 to "string/c0re_decrease",
        2130706453 to "string/c0re_increase",
        2130706454 to "string/c0re_multi_reset",
        2130706455 to "string/c0re_multi_done",
        2130706456 to "string/c0re_multi_order_hint",
        2130706457 to "string/c0re_multi_move_up",
        2130706458 to "string/c0re_multi_move_down",
        2130706459 to "string/c0re_multi_remove",
        2130706460 to "string/c0re_multi_custom_label",
        2130706461 to "string/c0re_multi_add",
    )

    /**
     * Ids rise by one per constant in declaration order, from 2130706433 to 2130706461, so a new
     * constant needs an id not used above and a matching names entry.
     */
    object string {
        const val c0re_retry = 2130706433
        const val c0re_error_title = 2130706434
        const val c0re_loading = 2130706435
        const val c0re_live = 2130706436
        const val c0re_show_all = 2130706437
        const val c0re_progress_watched = 2130706438
        const val c0re_profile_switch = 2130706439
        const val c0re_profile_active = 2130706440
        const val c0re_profile_default_name = 2130706441
        const val c0re_profile_sheet_title = 2130706442
        const val c0re_profile_close = 2130706443
        // PIN prompt strings start here and run through c0re_profile_pin_locked.
        const val c0re_profile_pin_title = 2130706444
        const val c0re_profile_pin_label = 2130706445
        const val c0re_profile_pin_confirm = 2130706446
        const val c0re_profile_pin_cancel = 2130706447
        const val c0re_profile_pin_required = 2130706448
        const val c0re_profile_pin_wrong = 2130706449
        const val c0re_profile_pin_locked = 2130706450
        // Shared strings
        const val c0re_back = 2130706451
        const val c0re_decrease = 2130706452
        const val c0re_increase = 2130706453
        // Multi-select texts
        const val c0re_multi_reset = 2130706454
        const val c0re_multi_done = 2130706455
        const val c0re_multi_order_hint = 2130706456
        const val c0re_multi_move_up = 2130706457
        const val c0re_multi_move_down = 2130706458
        const val c0re_multi_remove = 2130706459
        const val c0re_multi_custom_label = 2130706460
        // Last id in the sequence; keeping the consecutive order, the next string would take
        // 2130706462.
        const val c0re_multi_add = 2130706461
    }
}
