package com.elredex.core.data.profile

import com.elredex.core.database.repository.ActiveProfileIdSource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * Supplies the id of the active profile, projected from [ProfileRepository.activeProfile].
 */
@Singleton
class ProfileRepositoryActiveIdSource @Inject constructor(
    profileRepository: ProfileRepository,
) : ActiveProfileIdSource {

    /**
     * Emits whenever activeProfile emits, so an unchanged id may repeat; no distinct filtering is
     * applied here.
     */
    override val activeProfileId: Flow<Long> =
        ProfileActiveIdFlow(profileRepository.activeProfile)
}
