package com.elredex.core.network.di

import javax.inject.Qualifier

/** Qualifier für die `Json`-Instanz des Netzwerk-Zugangs. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class NetworkJson
