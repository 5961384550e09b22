package app.jalmetra.powercontrol.metrics

/** A group of CPU cores together with the kind of its cluster. */
class CpuClusterKind(
    val cores: List<Int>,
    val kind: String
)
