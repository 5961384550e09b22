package app.jalmetra.service.ubisoft

import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PrefManager

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UbisoftCloudSavesTest {
    private fun local(key: String) = UbisoftLocalSlot(contentKey = key, size = 64, stampedHash = null, uploadHash = key, wantsUpload = false)

    @Test
    fun plannerDecidesDownloadUploadAndConflict() {
        val synced = (1..3).associateWith { UbisoftSyncedSlot(contentKey = "old", remoteHash = "h-old", size = 64) }
        val plan = UbisoftCloudSyncPlanner.planPull(
            // 1: only the cloud changed; 2: only this device; 3: both.
            local = mapOf(1 to local("old"), 2 to local("new"), 3 to local("new")),
            remote = mapOf(1 to UbisoftRemoteSlot("h-new", 64), 2 to UbisoftRemoteSlot("h-old", 64), 3 to UbisoftRemoteSlot("h-new", 64)),
            synced = synced,
            preference = UbisoftCloudPreference.NONE,
            deleted = emptySet(),
            trustSynced = true,
        )

        assertEquals(setOf(1), plan.download)
        assertEquals(setOf(2), plan.upload)
        assertEquals(setOf(3), plan.conflicts)
    }

    /** The cloud of one game in memory, as the demux and REST services keep it. */
    private class MemoryCloud : UbisoftCloudTransport {
        var entity: UbisoftCloudEntity? = null
        val files = HashMap<String, ByteArray>()

        override fun ownedProducts() = listOf(UbisoftOwnedProduct(productId = 11, uplayId = 22, steamAppId = 440))
        override fun entity(appId: Long) = entity
        override fun download(appId: Long, plans: List<String>) = plans.associateWith { files.getValue(it) }
        override fun upload(appId: Long, expectedEntityId: Long?, files: Map<String, ByteArray>) {
            this.files.putAll(files)
        }
        override fun writeEntity(appId: Long, expected: UbisoftCloudEntity?, products: List<UbisoftCloudSlot>, playtimeMin: Long, uplayId: String) =
            UbisoftCloudEntity("entity-1", (expected?.revision ?: 0) + 1, null, products, null, null).also { entity = it }
        override fun close() = Unit
    }

    @Test
    fun uploadIsStampedAndAPullAppliesTheCloudCopyWithABackup(): Unit = runBlocking {
        PrefManager.init(ApplicationProvider.getApplicationContext())
        val root = Files.createTempDirectory("ubisoft-cloud").toFile()
        val target = UbisoftCloudSavesManager.Target(File(root, "saves"), File(root, "state"), "user-1", 22, 440)
        val backedUp = ArrayList<List<File>>()
        val env = UbisoftCloudSavesManager.Env({ 1_700_000_000_000 }, "Phone") { _, files -> backedUp.add(files.toList()) }
        val cloud = MemoryCloud()
        val mine = ByteArray(64) { 'a'.code.toByte() }
        File(target.saveDir, "1.save").apply { parentFile?.mkdirs() }.writeBytes(mine)

        // The first pull finds an empty cloud and uploads this device's save, stamped.
        assertEquals(UbisoftCloudSavesManager.PullResult.Synced, UbisoftCloudSavesManager.pullCore(cloud, target, env, UbisoftCloudPreference.NONE))
        val uploaded = cloud.files.getValue("1")
        assertEquals(UbisoftSaveFile.newHash(mine), UbisoftSaveFile.stampedHash(uploaded))
        assertEquals(UbisoftSaveFile.newHash(mine), cloud.entity!!.slots.single().hash)

        // Another device then saves: the next pull takes its copy and backs this one up first.
        val theirs = ByteArray(64) { 'b'.code.toByte() }
        val hash = UbisoftSaveFile.newHash(theirs)
        cloud.files["1"] = UbisoftSaveFile.stamp(theirs, hash)
        cloud.entity = cloud.entity!!.copy(revision = 2, slots = listOf(UbisoftCloudSlot(1, "1", hash, 64, null)))
        assertEquals(UbisoftCloudSavesManager.PullResult.Synced, UbisoftCloudSavesManager.pullCore(cloud, target, env, UbisoftCloudPreference.NONE))

        assertArrayEquals(UbisoftSaveFile.stamp(theirs, hash), File(target.saveDir, "1.save").readBytes())
        assertEquals(listOf("1.save"), backedUp.last().map { it.name })
        root.deleteRecursively()
    }
}
