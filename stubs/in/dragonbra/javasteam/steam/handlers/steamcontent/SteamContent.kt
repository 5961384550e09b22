// Stands in for JavaSteam's SteamContent handler, which the published 1.2.0 lacks: it asks the
// connection manager's content-server directory (a unified service that 1.2.0 carries) which
// content servers to use and for a manifest's request code.
package `in`.dragonbra.javasteam.steam.handlers.steamcontent

import `in`.dragonbra.javasteam.base.IPacketMsg
import `in`.dragonbra.javasteam.base.PacketClientMsgProtobuf
import `in`.dragonbra.javasteam.enums.EMsg
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.handlers.ClientMsgHandler
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Response
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Response
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_ServerInfo
import `in`.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages

import com.google.protobuf.GeneratedMessageV3

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred

/** Content-server lookups over the client's connection; add it with `SteamClient.addHandler`. */
class SteamContent : ClientMsgHandler() {
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<PacketClientMsgProtobuf>>()

    /** The content servers to download from, best first. */
    suspend fun getServersForSteamPipe(cellId: Int = 0, maxNumServers: Int = 20): List<CContentServerDirectory_ServerInfo> {
        val request = CContentServerDirectory_GetServersForSteamPipe_Request.newBuilder()
            .setCellId(cellId).setMaxServers(maxNumServers).build()
        val response = call("ContentServerDirectory.GetServersForSteamPipe#1", request)
        return CContentServerDirectory_GetServersForSteamPipe_Response.parseFrom(response.body()).serversList
    }

    /** The code a content server asks for with [manifestId] of [depotId]; 0 when none is given. */
    suspend fun getManifestRequestCode(
        depotId: Int,
        appId: Int,
        manifestId: Long,
        branch: String? = null,
        branchPasswordHash: String? = null,
    ): ULong {
        val request = CContentServerDirectory_GetManifestRequestCode_Request.newBuilder()
            .setAppId(appId).setDepotId(depotId).setManifestId(manifestId)
            .apply {
                // The public branch is the default and is not named.
                if (branch != null && branch != "public") appBranch = branch
                if (branchPasswordHash != null) setBranchPasswordHash(branchPasswordHash)
            }.build()
        val response = call("ContentServerDirectory.GetManifestRequestCode#1", request)
        return CContentServerDirectory_GetManifestRequestCode_Response.parseFrom(response.body()).manifestRequestCode.toULong()
    }

    override fun handleMsg(packetMsg: IPacketMsg) {
        if (packetMsg.msgType != EMsg.ServiceMethodResponse) return
        synchronized(pending) { pending.remove(packetMsg.targetJobID) }?.complete(packetMsg as PacketClientMsgProtobuf)
    }

    private suspend fun call(method: String, request: GeneratedMessageV3): PacketClientMsgProtobuf {
        val answer = CompletableDeferred<PacketClientMsgProtobuf>()
        // The answer is matched to the job id, so the id is registered before it can arrive.
        synchronized(pending) {
            val job = client.getHandler(SteamUnifiedMessages::class.java).sendMessage<Nothing>(method, request)
            pending[job.value] = answer
        }
        val response = answer.await()
        val result = EResult.from(response.header.proto.eresult)
        check(result == EResult.OK) { "$method failed: $result" }
        return response
    }

    // A protobuf message is its EMsg, its header's length and its header, and then the body.
    private fun PacketClientMsgProtobuf.body(): ByteArray = data.copyOfRange(8 + header.headerLength, data.size)
}
