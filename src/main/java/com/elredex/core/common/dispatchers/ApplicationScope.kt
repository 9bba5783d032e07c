package com.elredex.core.common.dispatchers

import javax.inject.Qualifier

/**
 * Qualifier for the application-wide, process-lifetime [kotlinx.coroutines.CoroutineScope].
 *
 * Use sparingly: prefer structured concurrency (`viewModelScope`, lifecycle-aware flows).
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ApplicationScope
