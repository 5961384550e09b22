/*
 * Supplies the current wall-clock time in milliseconds as a callable function object.
 */
package app.jalmetra.service.ubisoft

internal object UbisoftCloudSavesManagerEnvClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
