package app.jalmetra.utils

/**
 * How many chunks a store download fetches and decompresses at once, scaled to the device's
 * cores: downloads wait on the network, so there are more of them than decompress workers.
 */
class DownloadSpeedConfig(cores: Int = Runtime.getRuntime().availableProcessors()) {
    val maxDecompress: Int = cores.coerceIn(1, 8)
    val maxDownloads: Int = (cores * 2).coerceIn(4, 16)
}
