/*
 * Defines the shape and type tokens of the theme. The Material shapes take their radii from
 * C0reRadii, and typography is the stock Material 3 scale. A text-style extension switches on
 * tabular digits. SmoothCornerShape draws a closed path of four straight edges joined by cubic
 * corners, taking each radius from the layout direction and the available size.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/** Material shapes on the C0re radii (8, 12, 16, 24 and 32 dp). */
val c0reShapes: Shapes = C0reRadii.Default.let { r ->
    Shapes(
        extraSmall = RoundedCornerShape(r.xs),
        small = RoundedCornerShape(r.s),
        medium = RoundedCornerShape(r.m),
        large = RoundedCornerShape(r.l),
        extraLarge = RoundedCornerShape(r.xl),
    )
}

/** The Material 3 type scale. */
val c0reTypography: Typography = Typography()

/** Digits of equal width, so times and counters do not jitter. */
fun TextStyle.tabularNumbers(): TextStyle = copy(fontFeatureSettings = "tnum")

/**
 * Rounded corners that start their curve earlier and ease into the edge (a squircle-like corner).
 * Corners are given from the top start clockwise; each is capped at half the shorter side.
 */
@Immutable
class SmoothCornerShape(
    private val topStart: Dp,
    private val topEnd: Dp,
    private val bottomEnd: Dp,
    private val bottomStart: Dp,
) : Shape {
    // Uses one radius for all four corners.
    constructor(all: Dp) : this(all, all, all, all)

    // Runs every time the size changes: it converts dp to px and mirrors the corners for
    // right-to-left layouts before building the path.
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Each radius is capped at half the shorter side. For example, 24 dp at density 2 is 48
        // px, which drops to 20 px on a 100 x 40 shape.
        val max = size.minDimension / 2
        fun px(d: Dp) = with(density) { d.toPx() }.coerceIn(0f, max)
        // In right-to-left layouts start is the right side, so the start and end radii swap.
        val ltr = layoutDirection == LayoutDirection.Ltr
        val tl = px(if (ltr) topStart else topEnd)
        val tr = px(if (ltr) topEnd else topStart)
        val br = px(if (ltr) bottomEnd else bottomStart)
        val bl = px(if (ltr) bottomStart else bottomEnd)
        val w = size.width
        val h = size.height
        // The curve spans 1.3 radii along each edge, with control points kept close to the corner.
        val path = Path().apply {
            // The path starts on the top edge, just past the curve of the top-left corner.
            moveTo(tl * SPAN, 0f)
            lineTo(w - tr * SPAN, 0f)
            // With tr = 10 px, this curve runs from (w - 13, 0) to (w, 13), with control points at
            // (w - 3, 0) and (w, 3).
            cubicTo(w - tr * PULL, 0f, w, tr * PULL, w, tr * SPAN)
            lineTo(w, h - br * SPAN)
            cubicTo(w, h - br * PULL, w - br * PULL, h, w - br * SPAN, h)
            lineTo(bl * SPAN, h)
            cubicTo(bl * PULL, h, 0f, h - bl * PULL, 0f, h - bl * SPAN)
            lineTo(0f, tl * SPAN)
            cubicTo(0f, tl * PULL, tl * PULL, 0f, tl * SPAN, 0f)
            close()
        }
        // A generic outline is used because the corners are cubics rather than circular arcs.
        return Outline.Generic(path)
    }

    // Equality by radii lets Compose treat two separately built but identical shapes as unchanged.
    override fun equals(other: Any?): Boolean = other is SmoothCornerShape &&
        topStart == other.topStart && topEnd == other.topEnd && bottomEnd == other.bottomEnd && bottomStart == other.bottomStart

    // The hash combines the same four radii that equals compares, in the same order.
    override fun hashCode(): Int = ((topStart.hashCode() * 31 + topEnd.hashCode()) * 31 + bottomEnd.hashCode()) * 31 + bottomStart.hashCode()

    private companion object {
        // The curve starts 1.3 radii away from each corner.
        const val SPAN = 1.3f
        // Both control points sit 0.3 radii from the corner.
        const val PULL = 0.3f
    }
}
