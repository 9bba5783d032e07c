package com.elredex.core.designsystem.glass

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role

import com.elredex.core.designsystem.focus.c0reFocusIndication
import com.elredex.core.designsystem.theme.C0reTheme

private const val LIGHT_BLUE_MIX = 0.10f

// Cadena de vidrio sobre la forma dada: clip + borde + blur (o fondo de reserva sin
// blur o sin estado) + realce dibujado detrás del contenido.
fun Modifier.glassEffect(
    state: GlassState?,
    style: GlassStyle,
    shape: Shape = RectangleShape,
): Modifier {
    // Clipping first confines the border, blur and fill that follow to the shape.
    val clipped = this
        .clip(shape)
        .border(style.hairlineWidth, style.hairline, shape)
    // Blur needs both the style flag and a state; if either is missing, the solid fallback colour
    // is used.
    val blurred = if (style.blurEnabled && state != null) {
        clipped.hazeGlassBlur(state, style.blurSpec)
    } else {
        clipped.background(style.fallbackColor)
    }
    // Drawn after the blur or fallback fill in the chain, so the highlight sits over that fill but
    // beneath the content.
    return blurred.drawBehind { drawRect(style.highlight) }
}

/** The glass material of [style] on [shape] for surfaces that have no blur source: the solid fallback fill. */
fun Modifier.windowGlassBackdrop(style: GlassStyle, shape: Shape): Modifier = glassEffect(null, style, shape)

// Superficie de vidrio como contenedor envolvente.
// state puede ser null: cae al fondo de reserva del estilo.
@Composable
fun GlassSurface(
    state: GlassState? = null,
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.large,
    thickness: GlassThickness = GlassThickness.Regular,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    content: @Composable BoxScope.() -> Unit,
) {
    val style = GlassDefaults.style(thickness)
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        Box(
            modifier = modifier.glassEffect(state, style, shape),
            content = content,
        )
    }
}

// Tarjeta de vidrio; con onClick se vuelve pulsable con indicación de foco.
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    state: GlassState? = null,
    onClick: (() -> Unit)? = null,
    shape: Shape = MaterialTheme.shapes.large,
    thickness: GlassThickness = GlassThickness.Regular,
    contentPadding: PaddingValues = PaddingValues(C0reTheme.spacing.l),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so pressed and focused state survive recomposition.
    val interaction = remember { MutableInteractionSource() }
    val clickable = if (onClick != null) {
        Modifier
            .c0reFocusIndication(shape)
            .clip(shape)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
    } else {
        Modifier
    }
    GlassSurface(
        state = state,
        modifier = modifier.then(clickable),
        shape = shape,
        thickness = thickness,
    ) {
        // Padding sits inside the glass, so the effect also covers the padded area.
        Column(modifier = Modifier.padding(contentPadding), content = content)
    }
}
