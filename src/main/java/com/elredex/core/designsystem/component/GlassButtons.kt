/*
 * Glass-styled Compose controls: a text button, round icon buttons, a selectable chip and a
 * segmented tab row with a sliding indicator. Each control puts a remembered
 * MutableInteractionSource into both its click or selection handling and pressScale, so one press
 * drives the scale, the animated highlight and the ripple together. Order in the modifier chain
 * matters: alpha and press scale wrap everything, then focus ring, container, highlight, input
 * handling and finally inner padding. GlassSegmentedTabs animates a float toward the selected
 * index and hands it as a lambda to SlidingGlassIndicator, which reads it only while drawing.
 * selectedOnIndicator chooses the selected label color from the background's luminance.
 */
package com.elredex.core.designsystem.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.focus.c0reFocusIndication
import com.elredex.core.designsystem.glass.GlassDefaults
import com.elredex.core.designsystem.glass.glassEffect
import com.elredex.core.designsystem.glass.glassHighlight
import com.elredex.core.designsystem.glass.GlassThickness
import com.elredex.core.designsystem.theme.C0reTheme

/**
 * Applied through the alpha modifier when enabled is false, so the container, border, highlight
 * and content all dim together while clickable or selectable stops taking input.
 */
private const val DISABLED_ALPHA = 0.38f

/** Alpha of the primary tint behind the sliding indicator. */
const val INDICATOR_ALPHA = 0.22f

/** How far a selected segment's label moves from `primary` toward `onPrimaryContainer`, on light and dark backgrounds. */
private const val SELECTED_ON_INDICATOR_LIGHT = 0.4f
/**
 * Used when the background luminance is 0.5 or lower, so on dark backgrounds the label stays
 * closer to primary.
 */
private const val SELECTED_ON_INDICATOR_DARK = 0.2f

/**
 * A stroke is drawn centred on its path, so the rectangle is inset by half the stroke to keep the
 * whole line inside the bounds. For example, a 48px-high pill with a 1.5px stroke gets a 0.75px
 * inset, a 46.5px height and a 23.25px radius, which yields fully round ends; the width and height
 * coercion stops a negative size when the bounds are smaller than the stroke.
 */
private fun DrawScope.drawGhostBorder(color: Color) {
    val stroke = 1.5.dp.toPx()
    val inset = stroke / 2f
    val width = (size.width - stroke).coerceAtLeast(0f)
    val height = (size.height - stroke).coerceAtLeast(0f)
    val radius = (size.height - stroke) / 2f
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(width, height),
        cornerRadius = CornerRadius(radius, radius),
        style = Stroke(width = stroke),
    )
}

/**
 * The app's primary button. [GlassButtonStyle.Primary] is an opaque fill, [GlassButtonStyle.Secondary]
 * a thin glass container, and [GlassButtonStyle.Ghost] a transparent outline only.
 */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: GlassButtonStyle = GlassButtonStyle.Primary,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = CircleShape
    // Remembered so the same source survives recomposition; clickable emits presses into it and
    // pressScale and collectIsPressedAsState read them.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Goes from 0 to 1 while pressed and back on release; glassHighlight receives it through a
    // lambda so the value is read when the effect needs it.
    val highlight by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = C0reTheme.motion.effects(),
        label = "c0reButtonGlow",
    )

    // Primary text sits on an opaque primary fill, so it uses onPrimary; Ghost has no fill, so its
    // text takes the outline's primary hue.
    val contentColor = when (style) {
        GlassButtonStyle.Primary -> scheme.onPrimary
        GlassButtonStyle.Secondary -> scheme.onSurface
        GlassButtonStyle.Ghost -> scheme.primary
    }

    // Only the Ghost style draws this outline.
    val outline = scheme.primary.copy(alpha = 0.6f)
    val glassStyle = GlassDefaults.style(GlassThickness.Thin)

    // Primary uses an opaque container, Secondary a glass container, Ghost only clips.
    val opaqueFill = when (style) {
        // Clipping before the background gives the fill the pill shape.
        GlassButtonStyle.Primary -> Modifier.clip(shape).background(scheme.primary)
        GlassButtonStyle.Secondary -> Modifier.glassEffect(null, glassStyle, shape)
        GlassButtonStyle.Ghost -> Modifier.clip(shape)
    }

    // The 48dp minimum height keeps a touch target even for short labels, and because padding
    // comes after clickable, the padded area is also clickable.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 48.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .pressScale(interaction)
            .c0reFocusIndication(shape, 2.dp)
            .then(opaqueFill)
            .then(
                if (style == GlassButtonStyle.Ghost) {
                    // Draws behind the row's content and only for Ghost; other styles get an empty
                    // Modifier here so the chain stays the same shape.
                    Modifier.drawBehind { drawGhostBorder(outline) }
                } else Modifier,
            )
            .glassHighlight(shape) { highlight }
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(
                horizontal = C0reTheme.spacing.xl - C0reTheme.spacing.xs,
                vertical = C0reTheme.spacing.s + C0reTheme.spacing.xs,
            ),
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Providing the content color lets the icon and any Icon or Text in the caller's content
        // pick up the style's color without it being passed in.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            leadingIcon?.let {
                // Marked decorative with a null description; the button's text content carries the
                // meaning.
                Icon(imageVector = it, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            ProvideTextStyle(MaterialTheme.typography.labelLarge) { content() }
        }
    }
}

/** A round glass button that contains whatever glyph the caller supplies. */
@Composable
fun GlassIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    content: @Composable () -> Unit,
) {
    val shape = CircleShape
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Same press-driven glow as GlassButton, under its own animation label.
    val highlight by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = C0reTheme.motion.effects(),
        label = "c0reIconButtonGlow",
    )
    val glassStyle = GlassDefaults.style(GlassThickness.Thin)

    // Sets onSurface as the default color for whatever glyph the caller supplies.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
        // A fixed 48dp square keeps the touch target; the trailing semantics block sets
        // contentDescription only when one is given, so a null leaves no description at all.
        Box(
            modifier = modifier
                .size(48.dp)
                .alpha(if (enabled) 1f else DISABLED_ALPHA)
                .pressScale(interaction)
                .c0reFocusIndication(shape, 2.dp)
                .glassEffect(null, glassStyle, shape)
                .glassHighlight(shape) { highlight }
                .clickable(
                    interactionSource = interaction,
                    indication = LocalIndication.current,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
            contentAlignment = Alignment.Center,
            content = { content() },
        )
    }
}

/** An [ImageVector] convenience overload; an unspecified [tint] falls back to the local content color. */
@Composable
fun GlassIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = Color.Unspecified,
) {
    // Delegates to the slot overload so both share the same glass container, press handling and
    // semantics.
    GlassIconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        contentDescription = contentDescription,
    ) {
        // Read inside the slot so an unspecified tint resolves to the onSurface color provided by
        // the slot overload.
        val resolvedTint = if (tint != Color.Unspecified) tint else LocalContentColor.current
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = resolvedTint,
        )
    }
}

/**
 * A selectable glass chip whose container tints to `primaryContainer` when selected.
 * Labels are single-line and ellipsize.
 */
@Composable
fun GlassChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = CircleShape
    val interaction = remember { MutableInteractionSource() }
    val glassStyle = GlassDefaults.style(GlassThickness.Thin)
    // The container fades between transparent and primaryContainer, drawn on top of the glass
    // effect through the background below.
    val containerColor by animateColorAsState(
        targetValue = if (selected) scheme.primaryContainer else Color.Transparent,
        animationSpec = C0reTheme.motion.effects(),
        label = "c0reChipContainer",
    )
    // Unlike the container, the label color switches at once on selection.
    val contentColor = if (selected) scheme.onPrimaryContainer else scheme.onSurface
    // glassHighlight here gets a fixed 0.5 when selected instead of a press-driven value, and
    // selectable reports the selected state to accessibility.
    Row(
        modifier = modifier
            // Keep the minimum touch target even for a compact chip.
            .minimumInteractiveComponentSize()
            .defaultMinSize(minHeight = 36.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .pressScale(interaction)
            .c0reFocusIndication(shape, 2.dp)
            .glassEffect(null, glassStyle, shape)
            .background(containerColor, shape)
            .glassHighlight(shape) { if (selected) 0.5f else 0f }
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(
                horizontal = C0reTheme.spacing.m + C0reTheme.spacing.xs,
                vertical = C0reTheme.spacing.xs + C0reTheme.spacing.xxs,
            ),
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs + C0reTheme.spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            leadingIcon?.let {
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = contentColor,
                )
            }
            // The color is set explicitly on the Text, so the provided content color acts only as
            // a default for other children.
            Text(
                text = label,
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * A glass pill that slides across [count] equal slots of the parent box. [position] is the
 * continuous selected index, applied as a layer translation so moving it doesn't re-lay out.
 */
@Composable
fun BoxScope.SlidingGlassIndicator(
    count: Int,
    position: () -> Float,
    vertical: Boolean,
    shape: Shape,
) {
    // Nothing is drawn for zero or negative counts, which also keeps 1f / count from dividing by
    // zero.
    if (count <= 0) return
    val scheme = MaterialTheme.colorScheme
    // Translucent primary tint for the indicator.
    val ghostBorder = scheme.primary.copy(alpha = INDICATOR_ALPHA)
    // In right-to-left layouts the first slot is at the right edge, so the pill moves left.
    val direction = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
    // matchParentSize fills the parent box without affecting how that box is measured, so the
    // indicator never changes the control's size.
    Box(modifier = Modifier.matchParentSize()) {
        // Each slot is 1/count of the parent, and translation uses the pill's own size times
        // position. For example, with count 4 in a 400px track the pill is 100px wide, and
        // position 2 moves it 200px to the third slot; a fractional position such as 1.5 places it
        // between two slots.
        Box(
            modifier = Modifier
                .then(
                    if (vertical) Modifier.fillMaxWidth().fillMaxHeight(fraction = 1f / count)
                    else Modifier.fillMaxHeight().fillMaxWidth(fraction = 1f / count),
                )
                .graphicsLayer {
                    // position() is called inside the layer block, so each animation frame only
                    // updates the layer and skips recomposition.
                    if (vertical) {
                        translationY = size.height * position()
                    } else {
                        translationX = size.width * position() * direction
                    }
                }
                .clip(shape)
                .background(ghostBorder)
                .glassHighlight(shape, edgeAlpha = 0.6f),
        )
    }
}

/** Label color for the selected segment, blended from `primary` toward `onPrimaryContainer`. */
fun ColorScheme.selectedOnIndicator(): Color = lerp(
    start = primary,
    stop = onPrimaryContainer,
    fraction = if (background.luminance() > 0.5f) {
        // On a light background the label moves 40% of the way from primary toward
        // onPrimaryContainer, i.e. 60% primary and 40% onPrimaryContainer.
        SELECTED_ON_INDICATOR_LIGHT
    } else {
        SELECTED_ON_INDICATOR_DARK
    },
)

/**
 * A horizontal segmented control on a thin glass track, with a sliding indicator under the
 * selected tab.
 */
@Composable
fun GlassSegmentedTabs(
    tabs: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = CircleShape
    val glassStyle = GlassDefaults.style(GlassThickness.Thin)
    // Animating the index as a float lets the indicator glide across intermediate tabs; going from
    // 0 to 2 passes through 1 on the way.
    val position by animateFloatAsState(
        targetValue = selected.toFloat(),
        animationSpec = C0reTheme.motion.spatial(),
        label = "c0reSegmentIndicator",
    )
    // The padding is outside the Box's own layout, so the indicator and tabs are both inset from
    // the glass track edge by spacing.xs.
    Box(
        modifier = modifier
            .glassEffect(null, glassStyle, shape)
            .padding(C0reTheme.spacing.xs),
    ) {
        // Declared before the Row, so it is drawn underneath the labels. The lambda passes the
        // animated value without reading it here.
        SlidingGlassIndicator(count = tabs.size, position = { position }, vertical = false, shape = shape)
        // Each tab takes weight 1 of the full width, so tab widths match the indicator's 1/count
        // slots; selectableGroup groups the tabs for accessibility.
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { index, title ->
                val isSelected = index == selected
                // Each tab keeps its own source, so pressing one tab scales only that tab.
                val interaction = remember { MutableInteractionSource() }
                // The selected label fades to the blended indicator color, and the others fade to
                // onSurfaceVariant.
                val textColor by animateColorAsState(
                    targetValue = if (isSelected) scheme.selectedOnIndicator() else scheme.onSurfaceVariant,
                    animationSpec = C0reTheme.motion.effects(),
                    label = "c0reSegmentText",
                )
                // There is no enabled flag, so every tab always stays selectable. Clipping before
                // selectable keeps the ripple inside the pill shape.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .pressScale(interaction)
                        .c0reFocusIndication(shape, 2.dp)
                        .clip(shape)
                        .selectable(
                            selected = isSelected,
                            interactionSource = interaction,
                            indication = LocalIndication.current,
                            role = Role.Tab,
                            onClick = { onSelect(index) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Width comes from the equal weight split, so a long title is cut to one line
                    // with an ellipsis rather than widening its tab.
                    Text(
                        text = title,
                        color = textColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
