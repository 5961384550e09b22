package app.jalmetra.powercontrol.metrics

/** What limits a session's frame rate, as [BottleneckClassifier] labels a sample. */
enum class Bottleneck { CAPPED, GPU, GPU_THERMAL, CPU, CPU_THERMAL, THERMAL, NONE }

/** Where a [CpuUsageReading] came from: /proc/stat's busy ticks, or the cores' clock against their maximum. */
enum class CpuUsageSource { PROC_STAT, CPU_FREQUENCY }
