package com.elredex.core.common.dispatchers

import javax.inject.Qualifier

/** Qualifies a [kotlinx.coroutines.CoroutineDispatcher] dependency. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class Dispatcher(val dispatcher: C0reDispatchers)
