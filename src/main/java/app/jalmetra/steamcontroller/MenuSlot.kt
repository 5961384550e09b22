package app.jalmetra.steamcontroller

/** One menu slot: the binding it fires and the label shown for it. */
data class MenuSlot(val binding: Binding, val label: String)
