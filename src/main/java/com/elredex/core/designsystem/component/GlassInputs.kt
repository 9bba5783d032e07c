/*
 * Provides three glass-styled Compose input controls: a toggle switch, a slider that draws its own
 * track and thumb, and a text field. The switch turns `checked` into animated thumb position and
 * colours, and it handles touch only when a change callback is given. The slider maps `value` to a
 * 0..1 fraction of `valueRange` for drawing, and maps pointer x back to a value through
 * `snapSliderFraction`; taps, drags, arrow keys and accessibility actions all report through the
 * same callbacks. The text field keeps its own `TextFieldState` seeded from `value` and syncs it
 * both ways with two effects. When `enabled` is false, every control is dimmed with
 * `DISABLED_ALPHA`.
 */
package com.elredex.core.designsystem.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicSecureTextField
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp

import com.elredex.core.designsystem.focus.c0reFocusIndication
import com.elredex.core.designsystem.glass.GlassDefaults
import com.elredex.core.designsystem.glass.GlassThickness
import com.elredex.core.designsystem.glass.glassHighlight
import com.elredex.core.designsystem.glass.windowGlassBackdrop
import com.elredex.core.designsystem.theme.C0reBrand
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.SmoothCornerShape

import kotlin.math.roundToInt

/**
 * Alpha applied to a whole control when `enabled` is false, so disabled controls still show but
 * faded.
 */
private const val DISABLED_ALPHA = 0.38f
/**
 * Slider thumb radius, which also insets both track ends so the thumb's centre never leaves the
 * box.
 */
private const val THUMB_RADIUS_DP = 12
private const val GLOW_RADIUS_DP = 22
/**
 * Peak alpha of the slider halo; the animated `glow` (0..1) multiplies it, so the halo fades in
 * and out.
 */
private const val GLOW_ALPHA = 0.3f

// Keyboard arrow steps across the whole range when the slider has no discrete steps.
private const val KEY_STEPS = 20

/** A glass switch: a capsule track that fills with the primary colour when on and a thumb that slides with the spatial motion spec. */
@Composable
fun GlassSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    val motion = C0reTheme.motion
    val trackShape = CircleShape
    val interactionSource = remember { MutableInteractionSource() }
    // Animates 0..1 and scales `travel` in `graphicsLayer`, so the thumb moves at draw time
    // without a new layout.
    val thumbProgress by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = motion.spatial(),
        label = "c0reSwitchThumb",
    )
    val trackColor by animateColorAsState(
        targetValue = if (checked) colors.primary else colors.surfaceContainerHighest,
        animationSpec = motion.effects(),
        label = "c0reSwitchTrack",
    )
    val thumbColor by animateColorAsState(
        targetValue = if (checked) colors.onPrimary else colors.outline,
        animationSpec = motion.effects(),
        label = "c0reSwitchThumbColor",
    )
    // Pixel distance the thumb moves at full progress: from its `CenterStart` spot after the start
    // padding to 20dp further right.
    val travel = with(LocalDensity.current) { 20.dp.toPx() }
    // With a null callback no `toggleable` is added, so the switch only displays state: it has no
    // click or Switch role, and `enabled` then only changes alpha. The indication is null because
    // focus is drawn by `c0reFocusIndication` and press feedback by `pressScale` on the thumb,
    // which share this `interactionSource`.
    val gesture = onCheckedChange?.let {
        Modifier.toggleable(
            value = checked,
            enabled = enabled,
            interactionSource = interactionSource,
            indication = null,
            role = Role.Switch,
            onValueChange = it,
        )
    } ?: Modifier

    // `padding` comes after the gesture and focus modifiers, so the touch target and focus outline
    // include the vertical padding around the track.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .c0reFocusIndication(trackShape, 2.dp)
            .then(gesture)
            .padding(vertical = C0reTheme.spacing.s),
    ) {
        Box(
            modifier = Modifier
                .size(width = 52.dp, height = 32.dp)
                .clip(trackShape)
                .background(trackColor)
                .border(
                    width = 2.dp,
                    color = if (checked) colors.outlineVariant else colors.outline,
                    shape = trackShape,
                )
                .glassHighlight(trackShape),
        ) {
            // The thumb reads the same `interactionSource` as `toggleable`, so pressing anywhere
            // on the switch scales the thumb to 1.15.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = C0reTheme.spacing.xs)
                    .graphicsLayer { translationX = travel * thumbProgress }
                    .pressScale(interactionSource, 1.15f)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(thumbColor),
            )
        }
    }
}

/**
 * Snaps a 0f..1f [fraction] to the nearest of the evenly spaced stops that [steps] defines;
 * with no [steps] the fraction is only clamped.
 */
internal fun snapSliderFraction(fraction: Float, steps: Int): Float {
    val f = fraction.coerceIn(0f, 1f)
    // Zero or negative `steps` means a continuous slider, so the fraction is only clamped.
    if (steps <= 0) return f
    val count = steps + 1
    // `steps` counts the stops between the ends, so the range splits into `steps + 1` gaps; for
    // example, steps = 3 gives gaps of 0.25, and 0.6 × 4 = 2.4 rounds to 2, giving 0.5.
    return ((f * count).roundToInt().toFloat()) / count
}

/**
 * A glass slider that draws its own track, filled progress and thumb, with an Azure glow
 * behind the thumb while it is dragged or focused. Supports taps, horizontal drags,
 * left/right arrow keys and accessibility progress actions.
 */
@Composable
fun GlassSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    enabled: Boolean = true,
    onValueChangeFinished: (() -> Unit)? = null,
    /**
     * Uses a light-on-video scheme: a translucent white rail, Azure-filled progress and
     * no ring around the thumb.
     */
    onVideo: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val motion = C0reTheme.motion
    val interactionSource = remember { MutableInteractionSource() }
    // True while the `focusable` that shares this source holds focus; together with `dragging` it
    // drives the halo.
    val focused by interactionSource.collectIsFocusedAsState()
    var dragging by remember { mutableStateOf(false) }
    // Starts at 1f until `onSizeChanged` reports the real width, so the math in `valueAt` has a
    // usable width before the first layout.
    var trackWidthPx by remember { mutableFloatStateOf(1f) }
    val density = LocalDensity.current
    val thumbRadiusPx = with(density) { THUMB_RADIUS_DP.dp.toPx() }
    val trackHeightPx = with(density) { 6.dp.toPx() }
    val focusStrokePx = with(density) { 2.dp.toPx() }
    val glowRadiusPx = with(density) { GLOW_RADIUS_DP.dp.toPx() }

    val range = valueRange
    val rangeSpan = range.endInclusive - range.start
    // `coerceIn` needs `start <= endInclusive`; an out-of-range value is drawn at the nearest end
    // (range 0..10, value 12 gives fraction 1).
    val clamped = value.coerceIn(range.start, range.endInclusive)
    // A zero span would divide by zero, so it draws the thumb at the start.
    val fraction = if (rangeSpan > 0f) (clamped - range.start) / rangeSpan else 0f
    val glow by animateFloatAsState(
        targetValue = if (dragging || focused) 1f else 0f,
        animationSpec = motion.effects(),
        label = "c0reSliderGlow",
    )
    // The gesture coroutines are keyed only on `steps`, and the key handler is a long-lived
    // lambda, so these holders let them read the latest value, callbacks and range without
    // restarting detection.
    val thisValue by rememberUpdatedState(clamped)
    val currentOnChange by rememberUpdatedState(onValueChange)
    val currentOnChangeFinished by rememberUpdatedState(onValueChangeFinished)
    val currentRange by rememberUpdatedState(valueRange)
    val activeTrackColor = if (onVideo) C0reBrand.azure else colors.primary
    val inactiveTrackColor = if (onVideo) Color.White.copy(alpha = 0.24f) else colors.outlineVariant
    val thumbColor = Color.White
    val focusRingColor = C0reBrand.azure

    // Maps a pointer x position to a (snapped) value in the current range.
    fun valueAt(offsetX: Float): Float {
        // Pointer x is measured from the box's left edge, while the track starts one thumb radius
        // in. For example, width 300 and radius 30 give travel 240, so a tap at x = 150 gives (150
        // − 30)/240 = 0.5, which is 50 in a 0..100 range. The floor of 1 keeps the division finite
        // when the box is narrower than two radii.
        val travelPx = (trackWidthPx - 2f * thumbRadiusPx).coerceAtLeast(1f)
        val fraction = snapSliderFraction((offsetX - thumbRadiusPx) / travelPx, steps)

        val span = currentRange.endInclusive - currentRange.start
        return currentRange.start + fraction * span
    }

    // A disabled slider gets no pointer, key or focus handling; its semantics below still report
    // progress but mark it disabled.
    val gesture = if (enabled) {
        Modifier
            .pointerInput(steps) {
                // A tap is a whole change, so it reports the value and finishes at once.
                detectTapGestures { offset ->
                    currentOnChange(valueAt(offset.x))
                    currentOnChangeFinished?.invoke()
                }
            }
            .pointerInput(steps) {
                // A drag start reports the value under the finger, each move reports a new one,
                // and the end fires the finished callback. A cancel only clears `dragging` and
                // does not report finished.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        dragging = true
                        currentOnChange(valueAt(offset.x))
                    },
                    onDragEnd = {
                        dragging = false
                        currentOnChangeFinished?.invoke()
                    },
                    onDragCancel = { dragging = false },
                ) { change, _ ->
                    change.consume()
                    // Consuming the change keeps ancestors such as scroll containers from also
                    // acting on this horizontal movement.
                    currentOnChange(valueAt(change.position.x))
                }
            }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                val r = currentRange
                // Key step per press: range 0..1 with no steps gives 1/20 = 0.05, and steps = 4
                // gives 1/5 = 0.2. Key steps are added to the current value without snapping, so a
                // value that sits off the stops moves by one step but stays off them.
                val step = (r.endInclusive - r.start) / (if (steps > 0) steps + 1 else KEY_STEPS)
                when (event.key) {
                    Key.DirectionLeft -> {
                        currentOnChange((thisValue - step).coerceIn(r.start, r.endInclusive))
                        // A key press is a whole change, like a tap, so it also finishes it.
                        currentOnChangeFinished?.invoke()
                        // Returning true consumes the press, so the arrow key does not also move
                        // focus to a neighbouring control.
                        true
                    }
                    Key.DirectionRight -> {
                        currentOnChange((thisValue + step).coerceIn(r.start, r.endInclusive))
                        // A key press is a whole change, like a tap, so it also finishes it.
                        currentOnChangeFinished?.invoke()
                        true
                    }
                    else -> false
                }
            }
            .focusable(interactionSource = interactionSource)
    } else {
        Modifier
    }

    // `onSizeChanged` and the gesture modifiers sit at the same point in the chain with no padding
    // between them, so `trackWidthPx` and pointer x share one coordinate space.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .onSizeChanged { trackWidthPx = it.width.toFloat() }
            .then(gesture)
            .semantics(mergeDescendants = false) {
                // Gives accessibility services the clamped value, the range and the step count to
                // announce.
                progressBarRangeInfo = ProgressBarRangeInfo(clamped, range, steps)
                // Accessibility targets are clamped but not snapped to `steps`, and they do not
                // fire the finished callback.
                setProgress { target ->
                    currentOnChange(target.coerceIn(currentRange.start, currentRange.endInclusive))
                    true
                }
                if (!enabled) disabled()
            }
            .drawBehind {
                // Draw order sets layering: the inactive rail, then the active rail up to the
                // thumb, then the halo, thumb and ring, each drawn over the last.
                val centerY = size.height / 2f
                val trackStartX = thumbRadiusPx
                val trackEndX = size.width - thumbRadiusPx
                // The thumb's centre moves over the inset track; for example, width 300, radius 30
                // and fraction 0.25 give 30 + 240 × 0.25 = 90.
                val thumbX = trackStartX + (trackEndX - trackStartX) * fraction
                // A corner radius of half the track height gives the rails round, capsule ends.
                val capsule = CornerRadius(trackHeightPx / 2f, trackHeightPx / 2f)
                drawRoundRect(
                    color = inactiveTrackColor,
                    topLeft = Offset(trackStartX, centerY - trackHeightPx / 2f),
                    size = Size(trackEndX - trackStartX, trackHeightPx),
                    cornerRadius = capsule,
                )
                // At fraction 0 this rail has zero width, so only the inactive rail shows.
                drawRoundRect(
                    color = activeTrackColor,
                    topLeft = Offset(trackStartX, centerY - trackHeightPx / 2f),
                    size = Size(thumbX - trackStartX, trackHeightPx),
                    cornerRadius = capsule,
                )
                // A soft Azure halo behind the thumb while dragging or focused.
                if (glow > 0f) {
                    drawCircle(
                        color = focusRingColor,
                        radius = glowRadiusPx,
                        center = Offset(thumbX, centerY),
                        alpha = glow * GLOW_ALPHA,
                    )
                }
                drawCircle(
                    color = thumbColor,
                    radius = thumbRadiusPx,
                    center = Offset(thumbX, centerY),
                )
                // Over video the thumb carries no ring stroke.
                if (!onVideo) {
                    // The radius is inset by half the stroke so the ring's outer edge lines up
                    // with the thumb's edge instead of spilling past it.
                    drawCircle(
                        color = activeTrackColor,
                        radius = thumbRadiusPx - focusStrokePx / 2f,
                        center = Offset(thumbX, centerY),
                        style = Stroke(width = focusStrokePx),
                    )
                }
            },
    )
}

/** A glass text field with an optional label and supporting text; [secure] masks the input. */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    supportingText: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onImeAction: (() -> Unit)? = null,
    secure: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val outline by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = C0reTheme.motion.effects(),
        label = "c0reFieldGlow",
    )
    val shape = SmoothCornerShape(C0reTheme.radii.m)
    val style = GlassDefaults.style(GlassThickness.Thin)
    val accent = if (isError) colors.error else colors.primary
    // The initial text is read once; later changes to `value` arrive through the first effect
    // below.
    val textFieldState = rememberTextFieldState(initialText = value)
    // Held as state objects so the long-running collector below always compares against and calls
    // the latest value and callback.
    val latestValue = rememberUpdatedState(value)
    val latestOnValueChange = rememberUpdatedState(onValueChange)

    // Caller -> state: adopt external value changes the field doesn't already show.
    LaunchedEffect(value) {
        // Text is replaced, and the cursor moved to the end, only when the caller's value differs
        // from what the field shows. When the caller echoes back text the field just emitted,
        // nothing happens, so the cursor stays put.
        if (textFieldState.text.toString() != value) textFieldState.setTextAndPlaceCursorAtEnd(value)
    }
    // State -> caller: forward edits made in the field to onValueChange.
    LaunchedEffect(textFieldState) {
        // `snapshotFlow` emits the current text at start and after each edit. Comparing against
        // `latestValue` skips the first emission and any text the caller already holds: for
        // example, typing "ab" into "abc" calls `onValueChange("abc")` once, and when the caller
        // then passes "abc" back, the effect above does nothing.
        snapshotFlow { textFieldState.text.toString() }
            .collect { text -> if (text != latestValue.value) latestOnValueChange.value(text) }
    }

    // Rebuilt only when a different action instance is passed; a null action passes no handler.
    val onKeyboardAction = onImeAction?.let { action -> remember(action) { KeyboardActionHandler { action() } } }
    // Only `BasicTextField` receives `lineLimits`; the secure branch does not pass it.
    val lineLimits = if (singleLine) TextFieldLineLimits.SingleLine else TextFieldLineLimits.Default
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface)
    // Wraps the inner field in the glass row. On focus the border width animates from 1dp to 2dp
    // and the primary colour's alpha from 0 to 1 (for example, outline 0.5 gives 1.5dp). An error
    // uses the full error colour whether or not the field is focused.
    val decorator = TextFieldDecorator { inner ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowGlassBackdrop(style, shape)
                .glassHighlight(shape)
                .border(
                    width = lerp(1.dp, 2.dp, outline),
                    color = if (isError) colors.error else colors.primary.copy(alpha = outline),
                    shape = shape,
                )
                .padding(
                    horizontal = C0reTheme.spacing.l,
                    vertical = C0reTheme.spacing.s,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leadingIcon?.let { icon ->
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = colors.onSurfaceVariant,
                    modifier = Modifier.padding(end = C0reTheme.spacing.s),
                )
            }
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                inner()
                // Drawn after `inner` in the same Box so it overlays the empty field. It reads the
                // field state rather than `value`, so it hides on the first keystroke, before the
                // caller updates.
                if (textFieldState.text.isEmpty() && placeholder != null) {
                    Text(
                        text = placeholder,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                    )
                }
            }
            trailingContent?.invoke()
        }
    }

    Column(
        modifier = modifier.alpha(if (enabled) 1f else DISABLED_ALPHA),
    ) {
        if (label != null) {
            // The label takes the accent colour (error or primary) while the field is focused or
            // in error.
            val labelColor = if (focused || isError) accent else colors.onSurfaceVariant
            Text(
                text = label,
                color = labelColor,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = C0reTheme.spacing.xs, bottom = C0reTheme.spacing.xs),
            )
        }
        // Secure fields use BasicSecureTextField, which masks its input; other fields use BasicTextField.
        if (secure) {
            BasicSecureTextField(
                state = textFieldState,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                readOnly = readOnly,
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                onKeyboardAction = onKeyboardAction,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(colors.primary),
                decorator = decorator,
            )
        } else {
            BasicTextField(
                state = textFieldState,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                readOnly = readOnly,
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                onKeyboardAction = onKeyboardAction,
                lineLimits = lineLimits,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(colors.primary),
                decorator = decorator,
            )
        }
        // In error the supporting text turns the error colour, so it can carry the error message.
        if (supportingText != null) {
            Text(
                text = supportingText,
                color = if (isError) colors.error else colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = C0reTheme.spacing.l, top = C0reTheme.spacing.xs),
            )
        }
    }
}
