/*
 * Records, through annotation metadata on an empty class, that NetworkModule's bindings belong to
 * Hilt's SingletonComponent.
 */
package hilt_aggregated_deps;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

/**
 * Component and module are named by fully qualified strings rather than class literals.
 */
@AggregatedDeps(
    components = {"dagger.hilt.components.SingletonComponent"},
    modules = {"com.elredex.core.network.di.NetworkModule"}
)
public class _com_elredex_core_network_di_NetworkModule {
}
