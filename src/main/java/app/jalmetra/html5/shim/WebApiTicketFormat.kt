package app.jalmetra.html5.shim

/** How a Steam Web API ticket is handed to a page: without its buffer's padding, as hex. */
object WebApiTicketFormat {
    /** [ticket] without a trailing run of four or more zero bytes, the padding of its buffer. */
    fun trim(ticket: ByteArray): ByteArray {
        var end = ticket.size
        while (end > 0 && ticket[end - 1] == 0.toByte()) end--
        return if (ticket.size - end >= 4) ticket.copyOf(end) else ticket.copyOf()
    }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xff) }
}

/** Caps the Web API tickets one game holds at once. */
class TicketBudget(private val max: Int = 4) {
    /** Whether one more ticket may be minted while [held] are held. */
    fun tryTake(held: Int): Boolean = held < max
}
