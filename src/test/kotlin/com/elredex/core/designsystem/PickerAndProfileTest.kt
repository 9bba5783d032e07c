/*
 * Drives two design-system components through the Compose UI test harness and checks the state
 * their callbacks write back. Each test owns the component's inputs as snapshot state, so a
 * callback that updates them causes a recomposition, as a real caller's would. The picker test
 * walks one selection list from empty through toggling, reordering, custom entries, the entry
 * limit and reset. The profile test goes from picking a profile to the PIN dialog's wrong and
 * locked-out states. Each step builds on the previous one, so the order of interactions matters.
 */
package com.elredex.core.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import com.elredex.core.designsystem.component.GlassMultiSelectPicker
import com.elredex.core.designsystem.component.MultiSelectOption
import com.elredex.core.designsystem.component.ProfileChoice
import com.elredex.core.designsystem.component.ProfilePinIssue
import com.elredex.core.designsystem.component.ProfilePinUi
import com.elredex.core.designsystem.component.ProfileSwitcher
import com.elredex.core.designsystem.theme.C0reTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PickerAndProfileTest {

    @Test
    fun `multi-select picker toggles, reorders, adds custom values up to the limit and resets`() = runComposeUiTest {
        // Snapshot state, so the picker sees every list that onSelectedChange hands back.
        var selected by mutableStateOf(listOf<String>())
        val options = listOf(MultiSelectOption("vlc", "VLC"), MultiSelectOption("kodi", "Kodi"))
        setContent {
            C0reTheme {
                GlassMultiSelectPicker(
                    options = options, selected = selected, onSelectedChange = { selected = it },
                    title = "User-Agents", emptyLabel = "Standard", maxEntries = 3,
                )
            }
        }
        // The empty list shows the empty label, and clicking it opens the picker; the clock
        // advance gives the opening a second of frame time before its rows are looked up.
        onNodeWithText("Standard").performClick()
        mainClock.advanceTimeBy(1_000)
        // Requiring ToggleableState limits the match to the toggle row, so a plain text node with
        // the same label is never clicked.
        onNode(hasText("VLC") and SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).performClick()
        onNode(hasText("Kodi") and SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).performClick()
        // The selection keeps the option ids in click order, not their labels.
        assertEquals(listOf("vlc", "kodi"), selected)
        onNodeWithContentDescription("Move Kodi up").performClick()
        // Moving Kodi up swaps it with VLC, and at the top its move-up control is disabled.
        assertEquals(listOf("kodi", "vlc"), selected)
        onNodeWithContentDescription("Move Kodi up").assertIsNotEnabled()

        // The padded input comes back trimmed in the next assertion.
        onNode(hasSetTextAction()).performTextInput("  MyBox/1.0 ")
        onNodeWithText("Add").performClick()
        assertEquals(listOf("kodi", "vlc", "MyBox/1.0"), selected)
        onNode(hasSetTextAction()).performTextInput("Zu viel")
        // With three entries the list is at maxEntries = 3, so Add is refused even though the
        // field holds text.
        onNodeWithText("Add").assertIsNotEnabled()
        onNodeWithContentDescription("Remove VLC").performClick()
        assertEquals(listOf("kodi", "MyBox/1.0"), selected)
        // Removing one entry brings the count to two, so Add is enabled again with the old text
        // still in the field.
        onNodeWithText("Add").assertIsEnabled()
        // Enter in the field adds the entry as the Add button does, and clears the field.
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("Box/2")
        // The field must hold focus first, or the Enter key press has no target.
        onNode(hasSetTextAction()).requestFocus().performKeyInput { pressKey(Key.Enter) }
        assertEquals(listOf("kodi", "MyBox/1.0", "Box/2"), selected)
        onNode(hasSetTextAction()).assert(hasText(""))
        onNodeWithContentDescription("Remove Box/2").performClick()

        onNodeWithText("Reset").performClick()
        // Reset empties the whole list in one step.
        assertEquals(emptyList<String>(), selected)
        onNodeWithText("Done").performClick()
        mainClock.advanceTimeBy(1_000)
        // Done closes the picker, so its Reset control leaves the tree.
        onNodeWithText("Reset").assertDoesNotExist()
    }

    @Test
    fun `profile switcher picks a profile and asks for the pin, refusing input when locked out`() = runComposeUiTest {
        // Profile 1 starts active, so the trigger's description names "Default".
        var active by mutableStateOf(1L)
        // A null pin means no PIN dialog is shown.
        var pin by mutableStateOf<ProfilePinUi?>(null)
        val submitted = mutableListOf<Pair<Long, String>>()
        val profiles = listOf(ProfileChoice(1, "Default", false, isDefault = true), ProfileChoice(2, "Anna Maria", false), ProfileChoice(3, "Kinder", true))
        setContent {
            C0reTheme {
                ProfileSwitcher(
                    profiles = profiles, activeId = active, pin = pin,
                    onSwitch = { id -> if (id == 2L) pin = ProfilePinUi(2, ProfilePinIssue.Required) else active = id },
                    onSubmitPin = { id, code -> submitted += id to code; pin = ProfilePinUi(id, ProfilePinIssue.Wrong) },
                    onDismissPin = { pin = null },
                )
            }
        }
        onNodeWithContentDescription("Active profile: Default").performClick()
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("Who's watching?").assertExists()
        // The two-word profile name also appears as an "AM" text node.
        onNodeWithText("AM").assertExists()
        onNodeWithText("Kinder").performClick()
        mainClock.advanceTimeBy(1_000)
        // Profile 3 switches without any PIN step.
        assertEquals(3L, active)

        onNodeWithContentDescription("Active profile: Kinder").performClick()
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("Anna Maria").performClick()
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("This profile needs the parental PIN.").assertExists()
        // The PIN field carries password semantics, so its input is masked.
        onNode(hasSetTextAction()).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        onNode(hasSetTextAction()).performTextInput("12a")
        // The letter is dropped (the later submission is "1234"), and two digits are not enough to
        // enable Continue.
        onNodeWithText("Continue").assertIsNotEnabled()
        onNode(hasSetTextAction()).performTextInput("34")
        onNodeWithText("Continue").performClick()
        // One submission, carrying the profile id and the four digits.
        assertEquals(listOf(2L to "1234"), submitted)
        mainClock.advanceTimeBy(500)
        // Half a second lets the dialog recompose with the Wrong message.
        onNodeWithText("Wrong PIN. Try again.").assertExists()

        // The test sets LockedOut itself instead of going through a callback.
        pin = ProfilePinUi(2, ProfilePinIssue.LockedOut)
        mainClock.advanceTimeBy(500)
        onNodeWithText("Too many wrong tries. Please wait.").assertExists()
        onNode(hasSetTextAction()).performTextInput("5678")
        // While locked out, even four digits leave Continue disabled.
        onNodeWithText("Continue").assertIsNotEnabled()
        onNodeWithText("Cancel").performClick()
        // Cancel reaches onDismissPin, which clears the pin state.
        assertEquals(null, pin)
    }
}
