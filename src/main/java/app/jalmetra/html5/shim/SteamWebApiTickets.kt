package app.jalmetra.html5.shim

import app.jalmetra.service.SteamService
import `in`.dragonbra.javasteam.steam.handlers.steamauthticket.SteamAuthTicket
import `in`.dragonbra.javasteam.steam.handlers.steamauthticket.TicketInfo
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import timber.log.Timber

/**
 * mints web api tickets in the background, hands them over as hex
 *
 * this is the ticket itself, trimmed, hex, out of getAuthTicketForWebApi(appId, identity).
 */
internal class SteamWebApiTickets(
    private val appId: Int,
    private val scope: CoroutineScope,
    // mints from the live logged-in session by default. swappable for testing
    private val mint: suspend (Int, String) -> TicketInfo? = ::mintFromSession,
    // caps how many slots may be held at once. swappable for testing
    private val budget: TicketBudget = TicketBudget(),
) {
    private val seq = AtomicInteger()
    private val slots = LinkedHashMap<String, Slot>()

    private class Slot(val identity: String) {
        @Volatile var ticket: TicketInfo? = null
        @Volatile var reply: String? = null
        @Volatile var canceled = false
        // requests for the same identity share one slot. count the holders, drop with the last
        var holders = 1
    }

    /** starts a mint and returns its id, the reply is read with take. "" when the app id is
     *  invalid or the budget refuses, nothing started. a still pending request for the same
     *  identity is shared instead of minting again */
    fun request(identity: String): String {
        if (appId <= 0) return ""
        val id: String
        val slot: Slot
        synchronized(slots) {
            // reuse a pending slot for the same identity
            slots.entries.firstOrNull { it.value.identity == identity && it.value.reply == null && !it.value.canceled }
                ?.let {
                    it.value.holders++
                    return it.key
                }
            // the budget sees the count before this slot is added.
            if (!budget.tryTake(slots.size)) {
                Timber.tag("SteamWebApiTickets").w("web api ticket refused for app %d: %d held", appId, slots.size)
                return ""
            }
            // ids are "t1", "t2"… and never repeat within one instance.
            id = "t" + seq.incrementAndGet()
            slot = Slot(identity)
            slots[id] = slot
        }
        scope.launch {
            val ticket = runCatching { mint(appId, identity) }
                .onFailure { Timber.tag("SteamWebApiTickets").w(it, "web api ticket failed for app %d", appId) }
                .getOrNull()
            if (ticket == null) {
                // a null or thrown mint still sets a reply, so polling ends with an error instead
                // of "" forever.
                slot.reply = JSONObject().put("error", "no ticket").toString()
                return@launch
            }
            // cancel ran while the mint was in flight, so no one will ever read this ticket. close
            // it here.
            if (slot.canceled) {
                runCatching { ticket.close() }
                return@launch
            }
            slot.ticket = ticket
            // cancel may have run between the check above and setting the ticket. close it
            // here so it is not leaked
            if (slot.canceled) {
                runCatching { ticket.close() }
                return@launch
            }
            slot.reply = JSONObject().put("hex", WebApiTicketFormat.hex(WebApiTicketFormat.trim(ticket.ticket))).toString()
            Timber.tag("SteamWebApiTickets").i("web api ticket ready for app %d", appId)
        }
        return id
    }

    fun take(id: String): String = synchronized(slots) {
        val slot = slots[id] ?: return JSONObject().put("error", "unknown ticket").toString()
        // "" means still pending. the caller polls take until it gets a json reply.
        val reply = slot.reply ?: return ""
        // a slot holding a ticket stays until cancel
        if (slot.ticket == null) {
            // failed mints hold no ticket, so the last take drops the slot. later takes of that id
            // get "unknown ticket".
            if (--slot.holders <= 0) slots.remove(id)
        }
        return reply
    }

    /** drops one holder. the last one removes the slot and closes its ticket */
    fun cancel(id: String) {
        val taken = synchronized(slots) {
            val slot = slots[id] ?: return
            // other holders still use the slot, so nothing is removed or closed yet.
            if (--slot.holders > 0) return
            slots.remove(id)
            slot
        }
        // a mint still running sees canceled and closes its ticket itself
        taken.canceled = true
        runCatching { taken.ticket?.close() }
    }

    /** cancels every slot and closes their tickets */
    fun cancelAll() {
        val drop = synchronized(slots) {
            // copy and clear under the lock, close outside it so close never runs while holding
            // slots.
            val drop = slots.values.toList()
            slots.clear()
            drop
        }
        drop.forEach {
            it.canceled = true
            runCatching { it.ticket?.close() }
        }
    }

    companion object {
        private suspend fun mintFromSession(appId: Int, identity: String): TicketInfo? {
            val service = SteamService.instance ?: return null
            val client = service.steamClient ?: return null
            val steamId = client.steamID
            if (steamId == null || !steamId.isValid) return null
            val handler = client.getHandler(SteamAuthTicket::class.java)
                ?: return null
            // bound the wait in case the callback never comes
            return withTimeout(20_000L) { handler.getAuthTicketForWebApi(appId, identity).await() }
        }
    }
}
