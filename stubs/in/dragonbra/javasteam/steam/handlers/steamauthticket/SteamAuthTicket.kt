// Stands in for JavaSteam's SteamAuthTicket handler and its TicketInfo, which the published 1.2.0
// lacks: auth tickets are made from the game connect tokens that Steam hands the client after
// sign-in, and Steam is told of them through the auth list (messages that 1.2.0 carries).
package `in`.dragonbra.javasteam.steam.handlers.steamauthticket

import `in`.dragonbra.javasteam.base.ClientMsgProtobuf
import `in`.dragonbra.javasteam.base.IPacketMsg
import `in`.dragonbra.javasteam.enums.EMsg
import `in`.dragonbra.javasteam.handlers.ClientMsgHandler
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesBase.CMsgAuthTicket
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientAuthList
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientAuthListAck
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientGameConnectTokens

import com.google.protobuf.ByteString

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.zip.CRC32

/** A ticket that Steam knows of until it is closed. */
class TicketInfo internal constructor(
    private val handler: SteamAuthTicket,
    val appId: Int,
    val crc: Int,
    val ticket: ByteArray,
) : AutoCloseable {
    /** Tells Steam that the ticket is given up. */
    override fun close() = handler.cancel(this)
}

/** Auth tickets over the client's connection; add it with `SteamClient.addHandler`. */
class SteamAuthTicket : ClientMsgHandler() {
    private val tokens = ConcurrentLinkedDeque<ByteArray>()
    private val active = mutableListOf<TicketInfo>()
    // Tickets that Steam has not acknowledged yet, by their CRC.
    private val pending = HashMap<Int, Pair<TicketInfo, CompletableFuture<TicketInfo>>>()
    private var sequence = 0

    /**
     * A ticket for [appId] that names the web API [identity] it is meant for; it completes once
     * Steam acknowledges it, and fails when Steam has handed out no connect token.
     */
    fun getAuthTicketForWebApi(appId: Int, identity: String): CompletableFuture<TicketInfo> {
        val future = CompletableFuture<TicketInfo>()
        val token = tokens.pollFirst()
            ?: return future.apply { completeExceptionally(IllegalStateException("no game connect token from Steam")) }
        val name = identity.toByteArray(Charsets.UTF_8)
        // Token, identity and the ticket's sequence number, each length-prefixed, little-endian.
        val bytes = ByteBuffer.allocate(12 + token.size + name.size + 4).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(token.size).put(token).putInt(name.size).put(name).putInt(4)
        synchronized(active) {
            bytes.putInt(++sequence)
            val ticket = bytes.array()
            val crc = CRC32().apply { update(ticket) }.value.toInt()
            val info = TicketInfo(this, appId, crc, ticket)
            active += info
            pending[crc] = info to future
            sendAuthList()
        }
        return future
    }

    internal fun cancel(ticket: TicketInfo) = synchronized(active) {
        if (active.remove(ticket)) sendAuthList()
    }

    // The auth list always holds every ticket still in use; Steam drops those left out.
    private fun sendAuthList() {
        val list = ClientMsgProtobuf<CMsgClientAuthList.Builder>(CMsgClientAuthList::class.java, EMsg.ClientAuthList)
        list.body.setTokensLeft(tokens.size).setMessageSequence(sequence)
            .addAllAppIds(active.map { it.appId }.distinct())
            .addAllTickets(
                active.map {
                    CMsgAuthTicket.newBuilder().setGameid(it.appId.toLong()).setTicketCrc(it.crc)
                        .setTicket(ByteString.copyFrom(it.ticket)).setSteamid(client.steamID?.convertToUInt64() ?: 0L).build()
                },
            )
        client.send(list)
    }

    override fun handleMsg(packetMsg: IPacketMsg) {
        when (packetMsg.msgType) {
            EMsg.ClientGameConnectTokens -> {
                val body = ClientMsgProtobuf<CMsgClientGameConnectTokens.Builder>(CMsgClientGameConnectTokens::class.java, packetMsg).body
                body.tokensList.forEach { tokens.addLast(it.toByteArray()) }
                while (body.maxTokensToKeep > 0 && tokens.size > body.maxTokensToKeep) tokens.pollFirst()
            }
            EMsg.ClientAuthListAck -> {
                val body = ClientMsgProtobuf<CMsgClientAuthListAck.Builder>(CMsgClientAuthListAck::class.java, packetMsg).body
                synchronized(active) {
                    body.ticketCrcList.forEach { crc -> pending.remove(crc)?.let { (info, future) -> future.complete(info) } }
                }
            }
            else -> Unit
        }
    }
}
