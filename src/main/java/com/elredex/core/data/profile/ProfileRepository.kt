package com.elredex.core.data.profile

import com.elredex.core.database.dao.FavoriteDao
import com.elredex.core.database.dao.ProfileDao
import com.elredex.core.database.entity.ProfileEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.datastore.ParentalControl
import com.elredex.core.datastore.PinCheck
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.Profile
import com.elredex.core.model.ProfileFilter
import com.elredex.core.model.WidgetUpdater
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Owns Profile CRUD plus the active-profile switch, with invariants enforced here (not in the ViewModel):
 * - the `Default` profile (id 1) cannot be deleted;
 * - leaving a kids profile (deleting or converting it while active, or switching away from it)
 *   requires the parental PIN when one is set;
 * - deleting a profile removes its watch-progress and its favorites, and deleting the active
 *   profile makes `Default` active again.
 */
@Singleton
class ProfileRepository @Inject constructor(
    private val dao: ProfileDao,
    private val favoriteDao: FavoriteDao,
    private val preferences: UserPreferencesRepository,
    private val parentalControl: ParentalControl,
    private val widgetUpdater: WidgetUpdater = WidgetUpdater.None,
) {
    val profiles: Flow<List<Profile>> = dao.observeAll().map { rows -> rows.map { it.asModel() } }

    /**
     * An active id with no matching row (for example, just deleted) resolves to the profile
     * flagged default, then to a built-in Default with id 1 when the list is empty.
     * distinctUntilChanged drops re-emissions when other profiles change but the resolved one does
     * not.
     */
    val activeProfile: Flow<Profile> = profiles
        .combine(preferences.activeProfileId) { all, activeId ->
            all.firstOrNull { it.id == activeId } ?: all.firstOrNull { it.isDefault } ?: Profile(Profile.DEFAULT_ID, Profile.DEFAULT_NAME)
        }
        .distinctUntilChanged()

    suspend fun create(name: String, isKids: Boolean): ProfileResult {
        val all = dao.getAll().map { it.asModel() }
        ProfileNames.validate(name, all)?.let { return it }
        dao.insert(ProfileEntity(name = ProfileNames.normalize(name), isKids = isKids))
        return ProfileResult.Done
    }

    suspend fun update(id: Long, name: String, isKids: Boolean, pin: String? = null): ProfileResult {
        val all = dao.getAll().map { it.asModel() }
        val target = all.firstOrNull { it.id == id } ?: return ProfileResult.NotFound
        // ignoreId lets a profile keep its own name without tripping the duplicate check.
        ProfileNames.validate(name, all, ignoreId = id)?.let { return it }
        // Converting a kids profile to non-kids while it is the active context is leaving kids capability.
        if (target.isKids && !isKids && isActive(id)) leaveKidsCheck(pin)?.let { return it }
        dao.update(id, ProfileNames.normalize(name), isKids)
        widgetUpdater.favoritesChanged()
        return ProfileResult.Done
    }

    suspend fun delete(id: Long, pin: String? = null): ProfileResult {
        // Rejected before the lookup, so Default is never deleted even if its row is missing.
        if (id == Profile.DEFAULT_ID) return ProfileResult.CannotDeleteDefault
        val target = dao.getById(id)?.asModel() ?: return ProfileResult.NotFound
        // Must be read before any row is removed: once the profile is gone, activeProfile falls
        // back to Default and this id would no longer match.
        val wasActive = isActive(id)
        // The PIN check runs before any cleanup, so a missing or wrong PIN leaves progress,
        // favorites and the profile intact.
        if (wasActive && target.isKids) leaveKidsCheck(pin)?.let { return it }

        // Scoped cleanup: the deleted profile's progress + favorites go with it.
        dao.deleteProgress(id)
        favoriteDao.deleteForProfile(id)
        dao.delete(id)

        // Deleting the active profile falls back to Default.
        if (wasActive) preferences.setActiveProfile(Profile.DEFAULT_ID)
        widgetUpdater.favoritesChanged()
        return ProfileResult.Done
    }

    suspend fun switchTo(id: Long, pin: String? = null): ProfileResult {
        val target = dao.getById(id)?.asModel() ?: return ProfileResult.NotFound
        val current = activeProfile.first()
        // The current profile is read before the switch is saved, so the PIN rule compares the
        // real origin and target.
        if (ProfileFilter.switchRequiresPin(current, target)) leaveKidsCheck(pin)?.let { return it }
        preferences.setActiveProfile(id)
        widgetUpdater.favoritesChanged()
        return ProfileResult.Done
    }

    private suspend fun isActive(id: Long): Boolean = activeProfile.first().id == id

    /**
     * Null when leaving kids may proceed (no PIN configured, or the PIN verified); otherwise the
     * [ProfileResult] to surface — [ProfileResult.PinRequired] when none was supplied, a wrong/lockout
     * result when it was bad. Uses the parental-control PIN.
     */
    private suspend fun leaveKidsCheck(pin: String?): ProfileResult? {
        if (!parentalControl.isPinSet.first()) return null
        if (pin == null) return ProfileResult.PinRequired
        return when (val check = parentalControl.verify(pin)) {
            // NoPinSet from verify also passes, covering a PIN cleared after the isPinSet read.
            PinCheck.Success, PinCheck.NoPinSet -> null
            is PinCheck.Wrong -> ProfileResult.WrongPin(check.remainingAttempts)
            is PinCheck.LockedOut -> ProfileResult.LockedOut(check.untilMs)
        }
    }
}
