/*
 * Names the dispatcher kinds that the Dispatcher qualifier selects between.
 */
package com.elredex.core.common.dispatchers

enum class C0reDispatchers {
    Default,
    IO,
    Main,
}
