package app.jalmetra.utils

/**
 * name, cpu and state are always set. The processor index and both switch rates may be null.
 */
class PerfThread(val name: String,
                                 val cpu: Int,
                                 val state: Char,
                                 val processor: Int?,
                                 val voluntaryPerSec: Int?,    // voluntary context switches per second
                                 val nonvoluntaryPerSec: Int?) // nonvoluntary context switches per second
