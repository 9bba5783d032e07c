package com.elredex.core.designsystem

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Internal, so these ids and names can be referenced only from within this module.
 */
internal object R {
  @StabilityInferred(parameters = 1)
  public object string {
/**
 * Ids run consecutively from 2130706433 to 2130706453. A new string needs an unused id here and
 * the same id added to names, or lookup by id finds no key.
 */
public const val c0re_retry: Int = 2130706433
public const val c0re_error_title: Int = 2130706434
public const val c0re_loading: Int = 2130706435
public const val c0re_live: Int = 2130706436
public const val c0re_show_all: Int = 2130706437
public const val c0re_progress_watched: Int = 2130706438
public const val c0re_profile_switch: Int = 2130706439
public const val c0re_profile_active: Int = 2130706440
public const val c0re_profile_default_name: Int = 2130706441
public const val c0re_profile_sheet_title: Int = 2130706442
public const val c0re_profile_close: Int = 2130706443
public const val c0re_profile_pin_title: Int = 2130706444
public const val c0re_profile_pin_label: Int = 2130706445
public const val c0re_profile_pin_confirm: Int = 2130706446
public const val c0re_profile_pin_cancel: Int = 2130706447
public const val c0re_profile_pin_required: Int = 2130706448
public const val c0re_profile_pin_wrong: Int = 2130706449
public const val c0re_profile_pin_locked: Int = 2130706450
public const val c0re_back: Int = 2130706451
public const val c0re_decrease: Int = 2130706452
public const val c0re_increase: Int = 2130706453

@JvmField
public var `$stable`: Int = 0
  }

  /**
   * Empty, and names holds no "plurals/" entries.
   */
  @StabilityInferred(parameters = 1)
  public object plurals {

@JvmField
public var `$stable`: Int = 0
  }

  /**
   * Only the path is stored here; nothing in this object reads it.
   */
  public const val RESOURCE_DIR: String = "c0re-strings/com.elredex.core.designsystem"

  // Maps each resource id to its "type/name" key.
  public val names: Map<Int, String> = mapOf(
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
    2130706453 to "string/c0re_increase"
  )

  @JvmField
  public var `$stable`: Int = 0
}
