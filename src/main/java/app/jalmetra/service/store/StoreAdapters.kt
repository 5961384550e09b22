package app.jalmetra.service.store

import app.jalmetra.data.GameSource

/** The registered connectors, keyed by source; the store connectors register here as they come. */
object StoreAdapters {
    private val adapters: Map<GameSource, StoreAdapter> = emptyMap()

    /** The connector for [source], or null if there is none. */
    fun of(source: GameSource): StoreAdapter? = adapters[source]

    /** Every registered connector, in registration order. */
    val all: Collection<StoreAdapter>
        get() = adapters.values

    /** A connector's display name, falling back to the source enum's name. */
    fun displayName(source: GameSource): String = of(source)?.displayName ?: source.name
}
