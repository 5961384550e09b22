package app.jalmetra.utils

/**
 * Fields parsed out of one `/proc/<pid>/stat` line. CPU times are in clock
 * ticks; [threads] is the raw kernel field (0 when absent); [processor] is the
 * logical CPU last executed on (field 39), null when unreadable.
 */
class ProcStatFields(
    val comm: String,
    val state: Char,
    val utime: Long,
    val stime: Long,
    private val threads: Int,
    val processor: Int?,
)
