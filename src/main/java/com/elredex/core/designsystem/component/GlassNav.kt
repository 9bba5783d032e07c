/*
 * Renders app navigation as a floating glass capsule, either a bottom bar or a side rail, both
 * assembled the same way. Each composable animates the selected index as a float and hands it to
 * SlidingGlassIndicator, then lays out one NavItemContent per item over it. Taps report the item's
 * index through onSelect. The caller owns the selection and must pass the new index back as
 * selected before the indicator or item tints change. Items sit in a selectableGroup so
 * accessibility services read them as one set of tabs.
 */
package com.elredex.core.designsystem.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.focus.c0reFocusIndication
import com.elredex.core.designsystem.glass.GlassSurface
import com.elredex.core.designsystem.glass.GlassState
import com.elredex.core.designsystem.glass.GlassThickness
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.SmoothCornerShape

/**
 * Fixed slot heights and rail width, so every slot in one container has the same size along the
 * indicator's axis.
 */
private val NavBarItemHeight = 56.dp
private val NavRailItemHeight = 64.dp
private val NavRailWidth = 104.dp

/**
 * Bottom navigation bar as a single floating GLASS capsule, docked above the
 * navigation gesture area.
 *
 * Thick glass material with a [SlidingGlassIndicator] that slides between items.
 *
 * @param items Destinations to render, left to right.
 * @param selected Index into [items] of the active destination.
 * @param onSelect Invoked with the chosen index.
 * @param glassState Optional shared glass state for the surface.
 */
@Composable
fun GlassNavBar(
    items: List<GlassNavItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    glassState: GlassState? = null,
) {
    val shape = SmoothCornerShape(C0reTheme.radii.xl)
    // The index is animated as a float so the indicator can pass through in-between values. A jump
    // from 0 to 2 goes through 1.0 and fractional values on the way. If selected is outside items,
    // no slot shows as selected, but the indicator still targets that value.
    val position by animateFloatAsState(
        targetValue = selected.toFloat(),
        animationSpec = C0reTheme.motion.spatial(),
        label = "c0reNavIndicator",
    )
    // navigationBarsPadding lifts the capsule above the gesture area, and the theme padding then
    // insets it from the screen edges.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(
                horizontal = C0reTheme.spacing.l,
                vertical = C0reTheme.spacing.m,
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        GlassSurface(
            state = glassState,
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            thickness = GlassThickness.Thick,
        ) {
            // Both children start at the same TopStart origin inside the xs inset, so the
            // indicator and the item row share one coordinate frame.
            Box(
                modifier = Modifier.padding(C0reTheme.spacing.xs),
                contentAlignment = Alignment.TopStart,
            ) {
                // Declared before the Row, so it is drawn underneath the items. The position
                // lambda defers reading the animated value to wherever the indicator calls it,
                // rather than reading it here.
                SlidingGlassIndicator(
                    count = items.size,
                    position = { position },
                    vertical = false,
                    shape = shape,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectableGroup(),
                ) {
                    // weight(1f) gives every slot an equal share of the row; four items in 320dp
                    // of width get 80dp each.
                    items.forEachIndexed { index, item ->
                        NavItemContent(
                            item = item,
                            selected = index == selected,
                            onClick = { onSelect(index) },
                            modifier = Modifier
                                .weight(1f)
                                .height(NavBarItemHeight),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Navigation rail: a vertical GLASS capsule docked to the leading screen edge. Same sliding
 * [SlidingGlassIndicator] as [GlassNavBar], along the vertical axis.
 */
@Composable
fun GlassNavRail(
    items: List<GlassNavItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    glassState: GlassState? = null,
) {
    val shape = SmoothCornerShape(C0reTheme.radii.xl)
    val position by animateFloatAsState(
        targetValue = selected.toFloat(),
        animationSpec = C0reTheme.motion.spatial(),
        label = "c0reRailIndicator",
    )
    // safeDrawingPadding keeps the rail clear of system bars and cutouts on every side.
    // CenterStart centres it vertically against the leading edge.
    Box(
        modifier = modifier
            .safeDrawingPadding()
            .padding(
                horizontal = C0reTheme.spacing.m,
                vertical = C0reTheme.spacing.m,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        GlassSurface(
            state = glassState,
            modifier = Modifier.width(NavRailWidth),
            shape = shape,
            thickness = GlassThickness.Thick,
        ) {
            Box(
                modifier = Modifier.padding(C0reTheme.spacing.xs),
                contentAlignment = Alignment.TopStart,
            ) {
                SlidingGlassIndicator(
                    count = items.size,
                    position = { position },
                    vertical = true,
                    shape = shape,
                )
                // Each slot has the fixed rail item height, so slot i starts i × 64dp below the
                // top of the padded box.
                Column(modifier = Modifier.selectableGroup()) {
                    items.forEachIndexed { index, item ->
                        NavItemContent(
                            item = item,
                            selected = index == selected,
                            onClick = { onSelect(index) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(NavRailItemHeight),
                        )
                    }
                }
            }
        }
    }
}

/** Shared icon + label content for one destination slot, horizontal or vertical alike. */
@Composable
private fun NavItemContent(
    item: GlassNavItem,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // One remembered source feeds both pressScale and selectable, so the scale effect follows the
    // same presses that trigger the indication.
    val interaction = remember { MutableInteractionSource() }
    val itemShape = SmoothCornerShape(C0reTheme.radii.l)
    // A single animated colour tints both the icon and the label. It moves between the
    // indicator-contrast colour and onSurfaceVariant as selection changes.
    val tint by animateColorAsState(
        targetValue = if (selected) colors.selectedOnIndicator() else colors.onSurfaceVariant,
        animationSpec = C0reTheme.motion.effects(),
        label = "c0reNavTint",
    )
    // The focus indication comes before clip, so whatever it draws is not cut by itemShape. clip
    // comes before selectable, so the press indication stays inside the rounded slot.
    Column(
        modifier = modifier
            .pressScale(interaction)
            .c0reFocusIndication(itemShape, 2.dp)
            .clip(itemShape)
            .semantics {
                // A description is set only when the item supplies one. Otherwise the label text
                // is what remains to name the slot, because the icon contributes no description.
                item.contentDescription?.let { contentDescription = it }
            }
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab,
                interactionSource = interaction,
                indication = LocalIndication.current,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Swaps to the selected artwork. The icon's own description is null, since the label and
        // the semantics above already describe the slot.
        Icon(
            imageVector = if (selected) item.selectedIcon else item.icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(24.dp),
        )
        // The label is forced to one line, with an ellipsis if it is too long, so a long label
        // cannot grow the slot past its fixed height.
        Text(
            text = item.label,
            style = MaterialTheme.typography.labelSmall,
            color = tint,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.padding(
                start = C0reTheme.spacing.xs,
                end = C0reTheme.spacing.xs,
                top = C0reTheme.spacing.xxs,
            ),
        )
    }
}
