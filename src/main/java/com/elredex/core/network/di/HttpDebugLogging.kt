package com.elredex.core.network.di

import javax.inject.Qualifier

/**
 * Qualifier für den `Boolean`-Schalter, der das HTTP-Debug-Logging aktiviert (siehe
 * [NetworkModule.provideOkHttpClient]).
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
internal annotation class HttpDebugLogging
