package com.elredex.core.designsystem.component

/**
 * Emphasis levels, from highest (Primary) to lowest (Ghost).
 */
enum class GlassButtonStyle {
    /** The hero action. */
    Primary,

    /** Supporting actions. */
    Secondary,

    /** Low-emphasis. */
    Ghost,
}
