/*
 * Declares three glass thickness levels, thinnest first, so their ordinals run 0 to 2.
 */
package com.elredex.core.designsystem.glass

/**
 * Glass-surface thickness.
 */
enum class GlassThickness {
    Thin,
    Regular,
    Thick,
}
