package app.jalmetra.shadercache

// Sums two ints.
internal fun Int.plusInts(other: Int): Int = this + other
