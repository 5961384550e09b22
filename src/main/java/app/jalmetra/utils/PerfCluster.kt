/*
 * Pairs a set of core numbers with one maximum clock value.
 */
package app.jalmetra.utils

class PerfCluster(val cores: IntArray, val maxKhz: Long)
