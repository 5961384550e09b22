/*
 * Holds one piece's file, byte offset, sizes and an optional hash.
 */
package app.jalmetra.service.ubisoft

class UbisoftPiece(val id: String, val file: String, val offset: Long, val size: Long, val downloadSize: Long, val hash: String?) {
}
