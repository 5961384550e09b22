package app.jalmetra.html5.host

import java.io.File

/**
 * The hosts each container's default-profile pages were served on, one container a line
 * (`<containerId>\t<host>,<host>…`).
 */
internal object PageRecords {
    @Synchronized
    fun read(file: File): Map<String, Set<String>> =
        if (!file.isFile) emptyMap() else file.readLines().mapNotNull { line ->
            val id = line.substringBefore('\t').takeIf { it.isNotEmpty() && '\t' in line } ?: return@mapNotNull null
            id to line.substringAfter('\t').split(',').filter { it.isNotEmpty() }.toSet()
        }.toMap()

    /** Adds [hosts] to [containerId]'s record. */
    @Synchronized
    fun put(file: File, containerId: String, hosts: Set<String>) {
        val records = read(file).toMutableMap()
        records[containerId] = records[containerId].orEmpty() + hosts
        write(file, records)
    }

    @Synchronized
    fun remove(file: File, containerId: String) {
        val records = read(file)
        if (containerId in records) write(file, records - containerId)
    }

    /** [containerId]'s hosts that no other container for which [counts] holds has recorded too. */
    fun ownHosts(records: Map<String, Set<String>>, containerId: String, counts: (String) -> Boolean): Collection<String> {
        val shared = records.filterKeys(counts).values.flatten().toSet()
        return records[containerId].orEmpty() - shared
    }

    private fun write(file: File, records: Map<String, Set<String>>) {
        file.parentFile?.mkdirs()
        file.writeText(records.entries.joinToString("") { (id, hosts) -> "$id\t${hosts.joinToString(",")}\n" })
    }
}

/** WebView profile names waiting to be deleted, one a line. */
internal object ProfileQueue {
    @Synchronized
    fun read(file: File): Set<String> = if (file.isFile) file.readLines().filter { it.isNotEmpty() }.toSet() else emptySet()

    @Synchronized
    fun add(file: File, name: String) {
        val names = read(file)
        if (name !in names) file.apply { parentFile?.mkdirs() }.writeText((names + name).joinToString("") { "$it\n" })
    }

    @Synchronized
    fun remove(file: File, name: String) {
        val names = read(file)
        if (name in names) file.writeText((names - name).joinToString("") { "$it\n" })
    }
}

/** How a page's profile goes: at once, or queued for the next runtime start. */
internal enum class ProfileDrop { QueueOnly, Now }

/**
 * A profile attached in this process is still loaded and refuses deletion, and deleting one while
 * no WebView runs here would load the WebView only for that: both wait in the queue.
 */
internal fun dropFor(attachedHere: Boolean, webViewLoaded: Boolean): ProfileDrop =
    if (!attachedHere && webViewLoaded) ProfileDrop.Now else ProfileDrop.QueueOnly

/** The context the Electron shim makes the `electron` object from: the app's name, version and quit-only channels. */
internal fun buildElectronCtx(name: String, version: String?, channels: List<String>): Map<*, *>? =
    name.takeIf { it.isNotBlank() }?.let { mapOf("name" to it, "version" to version.orEmpty(), "quitChannels" to channels) }
