/*
 * Shares the repository's profile list and active profile as state flows, and runs switches in the
 * given scope, publishing each switch result as an optional PIN prompt until dismissed.
 */
package com.elredex.core.data.profile

import com.elredex.core.model.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProfileSwitchController(
    private val repository: ProfileRepository,
    scope: CoroutineScope,
) {
    /**
     * Collection stops five seconds after the last subscriber leaves, and readers see an empty
     * list before the first emission.
     */
    val profiles: StateFlow<List<Profile>> =
        repository.profiles.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val active: StateFlow<Profile?> =
        repository.activeProfile.stateIn(scope, SharingStarted.WhileSubscribed(5_000), null)

    private val _prompt = MutableStateFlow<ProfilePinPrompt?>(null)
    val prompt: StateFlow<ProfilePinPrompt?> = _prompt.asStateFlow()

    private val scope = scope

    fun switchTo(id: Long, pin: String? = null) {
        scope.launch {
            val result = repository.switchTo(id, pin)
            // Results other than PIN required, wrong PIN or lockout set null, clearing any earlier
            // prompt.
            _prompt.value = ProfileSwitchLogic.promptFor(id, result)
        }
    }

    fun dismissPrompt() { _prompt.value = null }
}
