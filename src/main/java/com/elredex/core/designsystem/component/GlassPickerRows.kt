/*
 * Two small controls of the glass design system. The first is a pill-shaped button that shows a
 * label and a dropdown chevron. The second is a full-width row that pairs a label with a switch.
 * Both take their spacing from the theme and their colours from the Material scheme, and each
 * reports user input only through the callback it is given.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.elredex.core.designsystem.glass.GlassDefaults
import com.elredex.core.designsystem.glass.GlassThickness
import com.elredex.core.designsystem.glass.glassEffect
import com.elredex.core.designsystem.theme.C0reTheme

/** A thin glass pill with [text] and a dropdown chevron; a tap calls [onClick]. */
@Composable
fun GlassDropdownPill(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order matters: glassEffect comes before clickable, so the touch ripple sits on the
    // glass. The padding comes last, so it lies inside both the glass and the tap area.
    Row(
        modifier = modifier
            .glassEffect(null, GlassDefaults.style(GlassThickness.Thin), CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.s),
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Long labels stay on one line and end in an ellipsis, so the pill keeps its height.
        Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The chevron is decorative; the label is what describes the button.
        Icon(Icons.Rounded.ArrowDropDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A full-width row with [label] and a switch; a tap anywhere on the row toggles it. */
@Composable
fun GlassToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // The whole row is one toggleable with the switch role. Accessibility services then announce a
    // single switch, and a tap anywhere flips it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = C0reTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the free width, which pushes the switch to the end.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        // The row's toggleable is what calls onCheckedChange; the switch gets no callback of its
        // own, so a tap is handled only once.
        GlassSwitch(checked = checked, onCheckedChange = null)
    }
}
