/*
 * Parses a Windows PE image held in memory: it validates the MZ stub, follows e_lfanew to the PE
 * signature, and reads the machine, section count, optional-header size and characteristics. It
 * then finds export data directory 0 and maps its RVAs through the section table to read the
 * exported module name. Failed structural checks throw IllegalStateException.
 */
package app.jalmetra.service.ubisoft

/** Minimal PE header parse: target machine, DLL flag and the name recorded in the
export directory (null when the image has none). */
internal data class PeImage(val machine: Int, val isDll: Boolean, val exportName: String?) {
    companion object {
        fun parse(d: ByteArray): PeImage {
            check(d.size > 0x40 && d[0] == 'M'.code.toByte() && d[1] == 'Z'.code.toByte()) { "not a PE file" }
            var e = NsisReader.u32(d, 0x3C).toInt()
            // The range keeps the 4-byte signature and the 20-byte COFF header inside the array.
            check(e in 0x40..(d.size - 24) && NsisReader.u32(d, e) == 0x4550L) { "no PE signature" }
            val machine = NsisReader.u16(d, e + 4); val nSec = NsisReader.u16(d, e + 6)
            val optSize = NsisReader.u16(d, e + 20); val ch = NsisReader.u16(d, e + 22)
            val opt = e + 24
            check(opt + maxOf(optSize, 2) <= d.size) { "truncated optional header" }
            // Magic 0x10B is PE32 and 0x20B is PE32+, and their data directories start at these
            // offsets.
            val ddOff = when (NsisReader.u16(d, opt)) { 0x10B -> opt + 0x60; 0x20B -> opt + 0x70; else -> error("unknown optional header") }
            val secTable = opt + optSize
            val exportRva = if (ddOff + 8 <= secTable) NsisReader.u32(d, ddOff) else 0L   // data directory 0 = exports
            check(secTable + nSec * 40 <= d.size) { "truncated section table" }
            val exportOff = exportRva.takeIf { it != 0L }?.let { parseFileOffset(nSec, secTable, d, it) }
            var name: String? = null
            if (exportOff != null && exportOff + 16 <= d.size) {
                // Offset 12 of the export directory holds the RVA of the module name.
                val nameRva = NsisReader.u32(d, exportOff + 12)
                parseFileOffset(nSec, secTable, d, nameRva)?.let { s ->
                    var z = s; while (z < d.size && d[z].toInt() != 0) z++
                    name = String(d, s, z - s, Charsets.US_ASCII)
                }
            }
            // 0x2000 is the IMAGE_FILE_DLL characteristic flag.
            return PeImage(machine, ch and 0x2000 != 0, name)
        }

        /**
         * Treats the value as an RVA and finds the 40-byte section header whose span covers it.
         * For example, VirtualAddress 0x2000 with PointerToRawData 0x600 maps 0x2010 to 0x610.
         * Returns null when no section matches or the result lies outside d.
         */
        private fun parseFileOffset(nSec: Int, secTable: Int, d: ByteArray, fileOffset: Long): Int? {
            for (i in 0 until nSec) {
                val s = secTable + i * 40
                val virtualSize = NsisReader.u32(d, s + 8); val virtualAddress = NsisReader.u32(d, s + 12)
                val rawSize = NsisReader.u32(d, s + 16); val rawOffset = NsisReader.u32(d, s + 20)
                if (fileOffset in virtualAddress until virtualAddress + maxOf(virtualSize, rawSize)) {
                    val off = fileOffset - virtualAddress + rawOffset
                    return if (off in 0 until d.size) off.toInt() else null
                }
            }
            return null
        }
    }
}
