package app.jalmetra.service.ubisoft

/**
 * Current wall-clock time in epoch milliseconds.
 */
private object UbisoftCloudSavesManagerEnvClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
