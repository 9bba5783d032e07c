/*
 * Shows a titled pill that summarises an ordered list of selected values and, when tapped, opens a
 * dialog for editing that list. In the dialog the user can reorder, remove, toggle predefined
 * options, add sanitised custom text, or clear the whole list. The caller owns the selection:
 * every edit is passed out as a new list through onSelectedChange, and the screen redraws from the
 * `selected` it gets back. The picker keeps only two pieces of local state: whether the dialog is
 * open, and the custom-text draft. Option labels are looked up by value, and a value with no
 * matching option is shown as itself.
 */
package com.elredex.core.designsystem.component

import com.elredex.core.designsystem.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme

/**
 * Builds the default localized strings. The three per-row strings are lambdas, so each row can
 * insert its own label; a template such as "Move %s up" with label "Tea" would give "Move Tea up",
 * and replace fills every "%s" it finds.
 */
@Composable
private fun defaultMultiSelectTexts(): MultiSelectTexts {
    // Resolved once with a "%s" placeholder that is filled in with each label.
    val moveUpTemplate = stringResource(R.string.c0re_multi_move_up, "%s")
    val moveDownTemplate = stringResource(R.string.c0re_multi_move_down, "%s")
    val removeTemplate = stringResource(R.string.c0re_multi_remove, "%s")
    return MultiSelectTexts(
        done = stringResource(R.string.c0re_multi_done),
        reset = stringResource(R.string.c0re_multi_reset),
        add = stringResource(R.string.c0re_multi_add),
        orderHint = stringResource(R.string.c0re_multi_order_hint),
        customLabel = stringResource(R.string.c0re_multi_custom_label),
        moveUp = { label -> moveUpTemplate.replace("%s", label) },
        moveDown = { label -> moveDownTemplate.replace("%s", label) },
        remove = { label -> removeTemplate.replace("%s", label) },
    )
}

/**
 * Glass 外框的複選 picker。
 *
 * Ordered multi-select against a finite option list that also lets users
 * enter custom values outside that list.
 */
@Composable
fun GlassMultiSelectPicker(
    options: List<MultiSelectOption>,
    selected: List<String>,
    onSelectedChange: (List<String>) -> Unit,
    title: String,
    emptyLabel: String,
    modifier: Modifier = Modifier,
    maxEntries: Int = 8,
    sanitizeCustom: (String) -> String? = { it.trim().ifEmpty { null } },
    texts: MultiSelectTexts? = null,
) {
    // Because of the elvis operator, defaultMultiSelectTexts is composed only when the caller
    // passes no texts.
    val tx = texts ?: defaultMultiSelectTexts()
    var open by remember { mutableStateOf(false) }
    // The lookup is remembered against the options instance, so a new options list rebuilds it. It
    // searches linearly for the first option with an equal value; custom values with no match fall
    // back to the raw value.
    val labelOf: (String) -> String =
        remember(options) {
            { value -> options.firstOrNull { it.value == value }?.label ?: value }
        }
    // For example, with selected ["a", "b", "c"] where "a" has the label "Apple", the summary is
    // "Apple +2". The first label is cut to MAX_SUMMARY_CHARS characters before the count is
    // appended.
    val summary =
        if (selected.isEmpty()) {
            emptyLabel
        } else {
            val first = labelOf(selected.first()).take(MAX_SUMMARY_CHARS)
            if (selected.size > 1) {
                "$first +${selected.size - 1}"
            } else {
                first
            }
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        GlassDropdownPill(text = summary, onClick = { open = true })
    }

    // The dialog exists in composition only while open. Because `custom` is remembered inside this
    // block, any unsent draft is lost when the dialog closes and starts empty the next time.
    if (open) {
        var custom by remember { mutableStateOf("") }
        // Dismissing and Done both just close the dialog, because every edit has already been sent
        // through onSelectedChange. Reset sends an empty list but leaves the dialog open.
        GlassDialog(
            onDismiss = { open = false },
            title = title,
            confirm = { GlassButton(onClick = { open = false }) { Text(tx.done) } },
            dismiss = {
                GlassButton(
                    onClick = { onSelectedChange(emptyList()) },
                    style = GlassButtonStyle.Ghost,
                ) {
                    Text(tx.reset)
                }
            },
        ) {
            // Scrolling within a 420dp cap keeps long selections and option lists inside the
            // dialog.
            Column(
                modifier =
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
            ) {
                Text(
                    text = if (selected.isEmpty()) emptyLabel else tx.orderHint,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = C0reTheme.spacing.xs),
                )
                // Each row is numbered from 1 in the current order. Its callbacks capture this
                // composition's `selected` and `index`, so each edit is based on the list as last
                // drawn.
                selected.forEachIndexed { index, value ->
                    val selectedLabel = labelOf(value)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "${index + 1}. $selectedLabel",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Up is disabled on the first row and Down on the last, so move only
                        // receives a step of -1 or +1 when a neighbour exists in that direction.
                        GlassIconButton(
                            icon = Icons.Rounded.KeyboardArrowUp,
                            contentDescription = tx.moveUp(selectedLabel),
                            onClick = { onSelectedChange(MultiSelectLogic.move(selected, index, -1)) },
                            enabled = index > 0,
                        )
                        GlassIconButton(
                            icon = Icons.Rounded.KeyboardArrowDown,
                            contentDescription = tx.moveDown(selectedLabel),
                            onClick = { onSelectedChange(MultiSelectLogic.move(selected, index, 1)) },
                            enabled = index < selected.lastIndex,
                        )
                        // `selected - value` returns a new list without the first occurrence of
                        // value.
                        GlassIconButton(
                            icon = C0reIcons.close,
                            contentDescription = tx.remove(selectedLabel),
                            onClick = { onSelectedChange(selected - value) },
                        )
                    }
                }
                // Every option is shown with its checked state taken from list membership.
                // Toggling goes through MultiSelectLogic.toggle with maxEntries, so the option
                // rows and the custom entry share the same limit.
                options.forEach { option ->
                    GlassToggleRow(
                        label = option.label,
                        checked = option.value in selected,
                        onCheckedChange = {
                            onSelectedChange(
                                MultiSelectLogic.toggle(
                                    selected = selected,
                                    value = option.value,
                                    maxEntries = maxEntries,
                                ),
                            )
                        },
                    )
                }
                // Pressing the keyboard's Done key sends the draft through addCustom with the same
                // sanitizer and limit as the Add button. The draft is then cleared.
                GlassTextField(
                    value = custom,
                    onValueChange = { custom = it },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = C0reTheme.spacing.s),
                    label = tx.customLabel,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    onImeAction = {
                        onSelectedChange(
                            MultiSelectLogic.addCustom(
                                selected = selected,
                                raw = custom,
                                sanitize = sanitizeCustom,
                                maxEntries = maxEntries,
                            ),
                        )
                        custom = ""
                    },
                )
                // Add is enabled only when the sanitizer accepts the draft and the list has room
                // below maxEntries. With the default sanitizer, a draft of "  " trims to empty and
                // becomes null, so the button stays disabled. The keyboard path above calls
                // addCustom without this check.
                GlassButton(
                    onClick = {
                        onSelectedChange(
                            MultiSelectLogic.addCustom(
                                selected = selected,
                                raw = custom,
                                sanitize = sanitizeCustom,
                                maxEntries = maxEntries,
                            ),
                        )
                        custom = ""
                    },
                    enabled = sanitizeCustom(custom) != null && selected.size < maxEntries,
                ) {
                    Text(tx.add)
                }
            }
        }
    }
}

/**
 * Limits how many characters of the first label appear in the closed pill, counted as String.take
 * counts them (UTF-16 chars).
 */
private const val MAX_SUMMARY_CHARS = 28
