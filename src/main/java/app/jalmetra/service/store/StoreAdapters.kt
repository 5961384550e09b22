package app.jalmetra.service.store

import app.jalmetra.data.GameSource
import app.jalmetra.service.ea.EaStore

/** The registered connectors, keyed by source. */
object StoreAdapters {
    /**
     * associateBy keeps list order, which all reports. For a repeated source the last connector
     * wins but sits in the first one's position.
     */
    private val adapters: Map<GameSource, StoreAdapter> =
        listOf(EaStore, UbisoftStoreAdapter).associateBy(StoreAdapter::source)

    /** The connector for [source], or null if there is none. */
    fun of(source: GameSource): StoreAdapter? = adapters[source]

    /** Every registered connector, in registration order. */
    val all: Collection<StoreAdapter>
        get() = adapters.values

    /** A connector's display name, falling back to the source enum's name. */
    fun displayName(source: GameSource): String = of(source)?.displayName ?: source.name
}
