// Stands in for JavaSteam's UserStatsCallback, which the published 1.2.0 lacks: the answer to a
// user-stats request (ClientGetUserStatsResponse, a message that 1.2.0 carries), read from its packet.
package `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback

import `in`.dragonbra.javasteam.base.ClientMsgProtobuf
import `in`.dragonbra.javasteam.base.IPacketMsg
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStatsResponse
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.AchievementBlocks
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.Stats
import `in`.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackMsg
import `in`.dragonbra.javasteam.types.KeyValue

import java.io.ByteArrayInputStream

/** A game's stats schema, the user's stat values and achievement blocks. */
class UserStatsCallback(packetMsg: IPacketMsg) : CallbackMsg() {
    val result: EResult
    val gameId: Long
    val crcStats: Int
    val schema: ByteArray

    /** The schema read as binary KeyValues; empty when the answer has none. */
    val schemaKeyValues: KeyValue = KeyValue()
    val stats: List<Stats>
    val achievementBlocks: List<AchievementBlocks>

    init {
        val response = ClientMsgProtobuf<CMsgClientGetUserStatsResponse.Builder>(
            CMsgClientGetUserStatsResponse::class.java,
            packetMsg,
        )
        val body = response.body
        jobID = response.targetJobID
        result = EResult.from(body.eresult)
        gameId = body.gameId
        crcStats = body.crcStats
        schema = body.schema.toByteArray()
        if (schema.isNotEmpty()) schemaKeyValues.tryReadAsBinary(ByteArrayInputStream(schema))
        stats = body.statsList.map { Stats(it.statId, it.statValue) }
        achievementBlocks = body.achievementBlocksList.map { AchievementBlocks(it.achievementId, it.unlockTimeList) }
    }
}
