/*
 * Compose UI for choosing the active profile: a chip showing the current profile, a picker listing
 * all profiles, and a PIN prompt. ProfileSwitcher keeps only one piece of state, whether the
 * picker is open. The active id, any pending PIN request and the switch itself come from the
 * caller through parameters and callbacks. Picking a row closes the picker and reports the chosen
 * id, and a non-null pin request shows the PIN dialog, whose code is sent back with that request's
 * target id. The PIN dialog leaves input filtering and the submit check to ProfileSwitcherLogic.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.elredex.core.designsystem.component

import androidx.compose.material3.ExperimentalMaterial3Api
import com.elredex.core.designsystem.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme

/** The default profile shows a localized label instead of its stored name. */
@Composable
private fun ProfileChoice.displayName(): String =
    if (isDefault) stringResource(R.string.c0re_profile_default_name) else name

/**
 * Current profile chip; opens the switch sheet. Shows the profile's initials, or an icon
 * for Kids profiles and when no profile is active.
 */
@Composable
fun ProfileSwitcherButton(
    active: ProfileChoice?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The empty fallback is never displayed: with no active profile, both the content description
    // and the icon branch below ignore name.
    val name = active?.displayName() ?: ""
    GlassIconButton(
        onClick = onClick,
        contentDescription =
            if (active == null) {
                stringResource(R.string.c0re_profile_switch)
            } else {
                stringResource(R.string.c0re_profile_active, name)
            },
        modifier = modifier,
    ) {
        // The null branch must come first so that active is smart-cast for isKids; a Kids profile
        // gets the icon even though it has a name.
        when {
            active == null ->
                Icon(C0reIcons.profile, contentDescription = null, Modifier.size(24.dp))
            active.isKids -> Icon(C0reIcons.kids, contentDescription = null, Modifier.size(24.dp))
            else ->
                Text(
                    text = initialsOf(name),
                    style = MaterialTheme.typography.labelLarge,
                )
        }
    }
}

/**
 * One radio-style picker row that reuses the chip as its avatar. Tapping the chip or the rest of
 * the row fires the same onClick.
 */
@Composable
private fun ProfileRow(
    profile: ProfileChoice,
    active: Boolean,
    onClick: () -> Unit,
) {
    val name = profile.displayName()
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics {
                    // Together with Role.RadioButton, this lets accessibility services announce
                    // each row as a selected or unselected option.
                    selected = active
                }
                .clickable(role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = C0reTheme.spacing.xl, vertical = C0reTheme.spacing.s),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileSwitcherButton(active = profile, onClick = onClick)
        Spacer(Modifier.width(C0reTheme.spacing.m))
        Text(
            text = name,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        // The check mark has no content description because the selected semantics above already
        // carry the state.
        if (active) {
            Icon(C0reIcons.check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * The profile picker: a centred glass dialog on TV, a bottom sheet elsewhere.
 */
@Composable
fun ProfileSwitcherSheet(
    profiles: List<ProfileChoice>,
    activeId: Long?,
    onSelect: (Long) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    television: Boolean = isTelevisionUi(),
) {
    val title = stringResource(R.string.c0re_profile_sheet_title)
    // Built once as a lambda so the TV dialog and the bottom sheet render the same list, capped at
    // 360dp tall and scrolling beyond that.
    val listContent: @Composable () -> Unit = {
        Column(
            modifier =
                Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            for (profile in profiles) {
                // No row is marked when activeId is null. Each click lambda is remembered per
                // profile, so a row keeps the same lambda unless onSelect or that profile changes.
                ProfileRow(
                    profile = profile,
                    active = activeId != null && profile.id == activeId,
                    onClick = remember(onSelect, profile) { { onSelect(profile.id) } },
                )
            }
        }
    }
    // The television default is resolved at the call site through isTelevisionUi(), and callers
    // may override it. Only the TV dialog gets an explicit close button.
    if (television) {
        GlassDialog(
            onDismiss = onDismiss,
            title = title,
            confirm = {
                GlassButton(onClick = onDismiss) {
                    Text(stringResource(R.string.c0re_profile_close))
                }
            },
            content = { listContent() },
            modifier = modifier,
        )
    } else {
        GlassBottomSheet(
            onDismiss = onDismiss,
            modifier = modifier,
            title = {
                Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
            },
            content = { listContent() },
        )
    }
}

/** PIN prompt shown when switching to a profile needs a PIN. */
@Composable
fun ProfilePinDialog(
    issue: ProfilePinIssue,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on issue, so the field clears whenever the issue changes, for example from Required to
    // Wrong after a failed attempt.
    val pin = remember(issue) { mutableStateOf("") }
    val error =
        when (issue) {
            ProfilePinIssue.Required -> stringResource(R.string.c0re_profile_pin_required)
            ProfilePinIssue.Wrong -> stringResource(R.string.c0re_profile_pin_wrong)
            ProfilePinIssue.LockedOut -> stringResource(R.string.c0re_profile_pin_locked)
        }
    // The confirm button is enabled only while ProfileSwitcherLogic.canSubmit accepts the current
    // text for this issue. Because that check reads pin.value, each keystroke re-evaluates it.
    GlassDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.c0re_profile_pin_title),
        text = error,
        confirm = {
            GlassButton(
                onClick = remember(onSubmit, pin) { { onSubmit(pin.value) } },
                enabled = ProfileSwitcherLogic.canSubmit(pin.value, issue),
            ) {
                Text(stringResource(R.string.c0re_profile_pin_confirm))
            }
        },
        dismiss = {
            GlassButton(onClick = onDismiss, style = GlassButtonStyle.Ghost) {
                Text(stringResource(R.string.c0re_profile_pin_cancel))
            }
        },
        modifier = modifier,
    ) {
        // Every edit passes through sanitizePin before it is stored, so the state only ever holds
        // sanitized text. The numeric password keyboard and secure masking hide the digits.
        GlassTextField(
            value = pin.value,
            onValueChange = remember(pin) { { value: String -> pin.value = ProfileSwitcherLogic.sanitizePin(value) } },
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.c0re_profile_pin_label),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            secure = true,
        )
    }
}

/**
 * The full switcher: the chip plus the profile sheet while it is open and the PIN dialog
 * while a PIN is requested.
 */
@Composable
fun ProfileSwitcher(
    profiles: List<ProfileChoice>,
    activeId: Long?,
    pin: ProfilePinUi?,
    onSwitch: (Long) -> Unit,
    onSubmitPin: (Long, String) -> Unit,
    onDismissPin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than rememberSaveable, so an open picker closes again if this
    // composable's state is recreated.
    val open = remember { mutableStateOf(false) }
    // Resolved by id. If activeId is null or matches no profile, the chip shows the generic
    // profile icon.
    val active = profiles.firstOrNull { it.id == activeId }
    ProfileSwitcherButton(
        active = active,
        onClick = remember { { open.value = true } },
        modifier = modifier,
    )
    if (open.value) {
        ProfileSwitcherSheet(
            profiles = profiles,
            activeId = activeId,
            onSelect = remember(activeId, onSwitch) {
                { id: Long ->
                    open.value = false
                    // The sheet closes before anything else, and choosing the profile that is
                    // already active only closes it. With activeId 3, tapping 3 calls nothing,
                    // while tapping 5 calls onSwitch(5).
                    if (activeId == null || id != activeId) onSwitch(id)
                }
            },
            onDismiss = remember { { open.value = false } },
        )
    }
    // Visibility follows the caller's pin value alone. After onDismissPin or a successful switch,
    // the caller must clear pin to hide the dialog.
    if (pin != null) {
        // The submitted code is paired with pin.targetId, so the caller learns which profile the
        // PIN was entered for without tracking it separately.
        ProfilePinDialog(
            issue = pin.issue,
            onSubmit = remember(onSubmitPin, pin) { { code: String -> onSubmitPin(pin.targetId, code) } },
            onDismiss = onDismissPin,
        )
    }
}
