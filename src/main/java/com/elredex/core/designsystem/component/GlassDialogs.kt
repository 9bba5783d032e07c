/*
 * Builds the design system's glass-styled modal surfaces and transient messages: a centered alert
 * dialog, a bottom sheet and a toast, along with a snackbar host that shows toasts. GlassDialog
 * places a Thick GlassSurface inside a platform Dialog and drives its scale and opacity from one
 * animated progress value. GlassBottomSheet gives ModalBottomSheet a transparent container and no
 * drag handle, so GlassSheetFrame draws both the glass and its own grabber. GlassSnackbarHost
 * turns each queued snackbar into a GlassToast and sends the action tap back to that snackbar. All
 * sizes, radii and motion come from C0reTheme.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.elredex.core.designsystem.component

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.elredex.core.designsystem.glass.GlassSurface
import com.elredex.core.designsystem.glass.GlassThickness
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.SmoothCornerShape

// Only the top corners are rounded; the bottom edge sits flush with the window.
private val SheetShape: Shape = SmoothCornerShape(28.dp, 28.dp, 0.dp, 0.dp)

/** Thick glass alert dialog that scales and fades in when shown. */
@Composable
fun GlassDialog(onDismiss: () -> Unit, title: String, confirm: @Composable () -> Unit, modifier: Modifier = Modifier, text: String? = null, dismiss: (@Composable () -> Unit)? = null, secure: Boolean = false, content: (@Composable ColumnScope.() -> Unit)? = null) {
    val motion = C0reTheme.motion
    // With reduced motion on, shown starts true, so progress starts at 1 and the dialog appears at
    // full size with no animation. Otherwise it starts false, and the effect below flips it so
    // progress animates from 0 to 1.
    var shown by remember { mutableStateOf(motion.reducedMotion) }
    // Keyed on Unit, this runs once when the dialog enters composition, not on each recomposition.
    LaunchedEffect(Unit) { shown = true }
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = motion.spatial(),
        label = "c0reDialogProgress",
    )
    // The corner radius is the large radius plus the extra-small spacing, which makes it rounder
    // than the toast's plain large radius.
    val shape = SmoothCornerShape(C0reTheme.radii.l + C0reTheme.spacing.xs)
    // A back press or an outside tap only calls onDismiss. The caller must then remove GlassDialog
    // from composition, because nothing here animates it out.
    Dialog(onDismissRequest = onDismiss, properties = glassDialogProperties(secure = secure)) {
        // The caller's modifier comes before the xl padding and the 360dp width cap, so those
        // always apply on top of it.
        GlassSurface(
            shape = shape,
            thickness = GlassThickness.Thick,
            modifier = modifier
                .padding(C0reTheme.spacing.xl)
                .widthIn(max = 360.dp)
                .graphicsLayer {
                    // Progress maps linearly onto the scale: 0 gives 0.90, 0.5 gives 0.95 and 1
                    // gives 1.0.
                    val scale = DIALOG_START_SCALE + ((1f - DIALOG_START_SCALE) * progress)
                    scaleX = scale
                    scaleY = scale
                    // Only alpha is clamped. If progress leaves the 0..1 range, the scale follows
                    // it while the opacity stays valid.
                    alpha = progress.coerceIn(0f, 1f)
                },
        ) {
            Column(Modifier.padding(C0reTheme.spacing.xl), verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
                Text(title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)
                if (text != null) Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The custom content gets this ColumnScope, so it can use column alignment and
                // weight. It sits between the text and the buttons with the same m spacing.
                content?.invoke(this)
                Row(
                    Modifier.fillMaxWidth().padding(top = C0reTheme.spacing.s),
                    horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dismiss button is placed first so that, with End arrangement, confirm
                    // ends up as the trailing button.
                    dismiss?.invoke()
                    confirm()
                }
            }
        }
    }
}

private const val DIALOG_START_SCALE = 0.90f

/** Sheet body: Thick top-rounded glass surface with a grabber and navigation-bar inset. */
@Composable
fun GlassSheetFrame(modifier: Modifier = Modifier, title: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    GlassSurface(shape = SheetShape, modifier = modifier.fillMaxWidth(), thickness = GlassThickness.Thick) {
        // The navigation-bar inset is applied inside the glass, so the glass reaches the screen
        // edge while the content stays above the bar.
        Column(Modifier.navigationBarsPadding().padding(bottom = C0reTheme.spacing.l), horizontalAlignment = Alignment.CenterHorizontally) {
            // The grabber is a 40 by 4 dp pill in the outline color. Its vertical padding comes
            // before size, so it adds space above and below the pill.
            Box(Modifier.padding(vertical = C0reTheme.spacing.m).size(40.dp, 4.dp).clip(CircleShape).background(MaterialTheme.colorScheme.outline))
            if (title != null) Box(Modifier.fillMaxWidth().padding(horizontal = C0reTheme.spacing.xl, vertical = C0reTheme.spacing.s)) { title() }
            content()
        }
    }
}

/**
 * The default sheet state allows only Hidden and Expanded, so the sheet has no partly expanded
 * stop.
 */
@Composable
fun GlassBottomSheet(onDismiss: () -> Unit, modifier: Modifier = Modifier, sheetState: SheetState = rememberBottomSheetState(SheetValue.Hidden, setOf(SheetValue.Hidden, SheetValue.Expanded)), title: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The container is transparent with zero tonal elevation, so only GlassSheetFrame's glass is
    // visible. The same SheetShape is passed here so the sheet's outline matches the frame.
    ModalBottomSheet(
        onDismissRequest = onDismiss, modifier = modifier, sheetState = sheetState,
        shape = SheetShape, containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) { GlassSheetFrame(title = title, content = content) }
}

@Composable
fun GlassSnackbarHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    // Each snackbar becomes a GlassToast. Tapping its action calls performAction, which completes
    // the pending showSnackbar call with an action result. The host never passes an icon.
    SnackbarHost(hostState, modifier) { data ->
        GlassToast(message = data.visuals.message, actionLabel = data.visuals.actionLabel, onAction = { data.performAction() })
    }
}

/**
 * Thick glass toast with an optional leading icon and action; announced to
 * accessibility services as a polite live region.
 */
@Composable
fun GlassToast(
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    icon: ImageVector? = null,
) {
    // The polite live region makes screen readers announce the message when it appears, without
    // interrupting speech already in progress.
    GlassSurface(
        shape = SmoothCornerShape(C0reTheme.radii.l),
        modifier = modifier
            .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.s)
            .semantics { liveRegion = LiveRegionMode.Polite },
        thickness = GlassThickness.Thick,
    ) {
        Row(
            Modifier.padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.m),
            horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            // A non-filling weight lets a long message shrink to leave room for the action. A
            // short message keeps its natural width instead of pushing the action to the far end.
            Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f, fill = false))
            // The action is shown only when both the label and the callback are present. A label
            // without a callback is not drawn.
            if (actionLabel != null && onAction != null) {
                // Clipping before clickable keeps the ripple inside the pill. Padding after
                // clickable enlarges the tap area inside that ripple.
                Text(
                    actionLabel,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clip(CircleShape).clickable(role = Role.Button) { onAction() }.padding(horizontal = C0reTheme.spacing.s, vertical = C0reTheme.spacing.xs),
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
