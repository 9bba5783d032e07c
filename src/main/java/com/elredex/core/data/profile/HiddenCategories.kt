package com.elredex.core.data.profile

import com.elredex.core.database.repository.LiveRepository
import com.elredex.core.datastore.ParentalSession
import com.elredex.core.datastore.PinCheck
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.Profile
import com.elredex.core.model.ProfileFilter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The category ids the active profile cannot browse, and the PIN-unlockable
 * parental session that can lift them.
 *
 * The pure decision this surfaces is [ProfileFilter.hiddenCategoryIds].
 */
@Singleton
class HiddenCategories @Inject constructor(
    liveRepository: LiveRepository,
    profileRepository: ProfileRepository,
    preferences: UserPreferencesRepository,
    private val session: ParentalSession,
) {
  /**
   * The bundled inputs for the pure filter: the locked category ids, the
   * active profile, the global `hide locked categories` toggle, and the
   * unlocked flag.
   */
  class Inputs(
      val lockedIds: Flow<Set<Long>>,
      val profile: Flow<Profile>,
      val hideLocked: Flow<Boolean>,
      val unlocked: Flow<Boolean>,
  ) {
    /**
     * The set of category ids the active profile cannot browse, derived from
     * [ProfileFilter.hiddenCategoryIds] on every change to any of the four
     * inputs.
     */
    fun hiddenIds(): Flow<Set<Long>> =
        combine(lockedIds, profile, hideLocked, unlocked) { ids, p, hide, open ->
          ProfileFilter.hiddenCategoryIds(ids, p, hide, open)
        }.distinctUntilChanged()
  }

  /**
   * Only the hide toggle is taken from the preferences, with repeats dropped, so edits to
   * unrelated settings do not re-run the filter. combine emits nothing until all four inputs have
   * emitted once, so ids stays silent until the locked ids, the active profile and the preferences
   * each have a value. The unlocked flag is a StateFlow and always has one. Each collector of ids
   * starts its own combine.
   */
  private val source: Inputs =
      Inputs(
          lockedIds = liveRepository.lockedCategoryIds(),
          profile = profileRepository.activeProfile,
          hideLocked = preferences.preferences.map { it.hideLockedCategories }.distinctUntilChanged(),
          unlocked = session.unlocked,
      )

  /** The set of category ids the active profile cannot browse. */
  val ids: Flow<Set<Long>> = source.hiddenIds()

  /** Whether the parental session has been unlocked. */
  val unlocked: StateFlow<Boolean>
    get() = session.unlocked

  /** Unlocks through the PIN gate. */
  suspend fun unlock(pin: String): PinCheck = session.unlock(pin)

  /** Locks the parental session again. */
  fun lock() = session.lock()
}
