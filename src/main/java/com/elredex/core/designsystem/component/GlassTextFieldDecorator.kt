/*
 * Implements a text-field decorator that draws glass-style chrome around the editable text. It
 * places an optional leading icon, the text area and optional trailing content in a row. The glow
 * value drives both the border alpha and the highlight, so focus-style animation can be fed in
 * from outside, while an error state overrides the border colour.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.glass.GlassStyle
import com.elredex.core.designsystem.glass.glassEffect
import com.elredex.core.designsystem.glass.glassHighlight
import com.elredex.core.designsystem.theme.C0reTheme

/**
 * The row never gets shorter than this, but it can grow taller for large text or trailing content.
 */
private val TextFieldMinHeight = 52.dp

/**
 * Draws text-field chrome and places [innerTextField] in its content area.
 */
private class GlassTextFieldDecorator(
    private val glassStyle: GlassStyle,
    private val shape: Shape,
    private val isError: Boolean,
    private val colors: ColorScheme,
    private val glow: State<Float>,
    private val leadingIcon: ImageVector?,
    private val trailingContent: (@Composable () -> Unit)?,
    private val state: TextFieldState,
    private val placeholder: String?,
) : TextFieldDecorator {

    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        val spacing = C0reTheme.spacing

        // Remembered per glow state, so the highlight reads the glow lazily through the lambda
        // instead of capturing a single value.
        val glowProvider = remember(glow) { { glow.value } }

        // Padding comes last, so the glass, border and highlight cover the full bounds while the
        // content is inset. The border uses error colour at full alpha; otherwise primary scaled
        // by glow, so glow 0 hides it and glow 1 shows it opaque.
        val decoratedModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TextFieldMinHeight)
            .glassEffect(null, glassStyle, shape)
            .border(
                2.dp,
                if (isError) colors.error else colors.primary.copy(alpha = glow.value),
                shape,
            )
            .glassHighlight(shape, glowAlpha = glowProvider)
            .padding(horizontal = spacing.l, vertical = spacing.s)

        Row(
            modifier = decoratedModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            if (leadingIcon != null) {
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.onSurfaceVariant,
                )
            }
            // The weight gives the text area all the width left after the icon and trailing
            // content.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is composed before the inner field, so typed text draws over it
                // and the placeholder vanishes on the first character.
                if (state.text.isEmpty() && placeholder != null) {
                    Text(
                        text = placeholder,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.onSurfaceVariant,
                    )
                }
                innerTextField()
            }
            trailingContent?.invoke()
        }
    }
}
