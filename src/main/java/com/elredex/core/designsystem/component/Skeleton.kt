/*
 * Builds loading placeholders for Compose: the skeleton modifier appends a SkeletonElement only
 * when visible, and the composables place it on boxes, rows of card-and-caption pairs, or weighted
 * grids spaced by the theme. A null shape or animated flag is passed through unchanged to
 * SkeletonElement.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.elredex.core.designsystem.theme.C0reTheme

/**
 * Internal, so other code in this module can share the shimmer timing.
 */
internal const val SHIMMER_DURATION_MS = 1300

private const val SHIMMER_BAND_FRACTION = 0.6f

private const val SHIMMER_START = -1f

/**
 * With a band fraction of 0.6 the range runs from -1 to 1.6.
 */
private const val SHIMMER_END = 1f + SHIMMER_BAND_FRACTION

// Adds the skeleton placeholder element only while visible.
fun Modifier.skeleton(
    visible: Boolean = true,
    shape: Shape? = null,
    animated: Boolean? = null,
): Modifier = if (visible) this.then(SkeletonElement(shape, animated)) else this

@Composable
fun SkeletonBox(
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    animated: Boolean? = null,
) {
    Box(modifier = modifier.skeleton(shape = shape, animated = animated))
}

/**
 * Takes the same parameters as SkeletonBox and forwards them unchanged.
 */
@Composable
fun ShimmerSkeleton(
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    animated: Boolean? = null,
) = SkeletonBox(modifier = modifier, shape = shape, animated = animated)

@Composable
fun SkeletonRow(
    modifier: Modifier = Modifier,
    count: Int = 4,
    itemWidth: androidx.compose.ui.unit.Dp = 112.dp,
    itemHeight: androidx.compose.ui.unit.Dp = 168.dp,
    animated: Boolean? = null,
) {
    val spacing = C0reTheme.spacing
    Row(
        modifier = modifier.padding(horizontal = spacing.l),
        horizontalArrangement = Arrangement.spacedBy(spacing.m),
    ) {
        // A count of zero or less repeats nothing, leaving an empty padded row.
        repeat(count) {
            Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
                SkeletonBox(
                    modifier = Modifier.size(itemWidth, itemHeight),
                    shape = MaterialTheme.shapes.medium,
                    animated = animated,
                )
                // The caption bar is 70% of the item width: the default 112dp gives 78.4dp by
                // 12dp, with no shape passed.
                SkeletonBox(
                    modifier = Modifier
                        .size(width = itemWidth * 0.7f, height = 12.dp),
                    animated = animated,
                )
            }
        }
    }
}

@Composable
fun SkeletonGrid(
    modifier: Modifier = Modifier,
    columns: Int = 3,
    rows: Int = 2,
    itemAspectRatio: Float = 2f / 3f,
    animated: Boolean? = null,
) {
    val spacing = C0reTheme.spacing
    Column(
        modifier = modifier.padding(horizontal = spacing.l),
        verticalArrangement = Arrangement.spacedBy(spacing.m),
    ) {
        repeat(rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing.m)) {
                repeat(columns) {
                    // weight(1f) splits the row width equally among the columns after spacing, and
                    // the default 2/3 ratio makes each box 1.5 times as tall as it is wide.
                    SkeletonBox(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(itemAspectRatio),
                        shape = MaterialTheme.shapes.medium,
                        animated = animated,
                    )
                }
            }
        }
    }
}
