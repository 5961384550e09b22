/*
 * Turns each three-argument block callback into a call to FexCodeMaps.onBlock, adding the eight
 * values captured when the object is built; the output stream and counter are passed by reference.
 */
package app.jalmetra.utils

import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

/** Forwards each block callback, together with the captured state, to FexCodeMaps. */
internal class FexCodeMapsLambda(private val mode: Int, private val blockSet: FexExecutedBlocks.BlockSet, private val entries: LinkedHashMap<*, *>, private val output: ByteArrayOutputStream, private val firstSet: Set<*>, private val enabled: Boolean, private val secondSet: Set<*>, private val counter: Ref.IntRef) : Function3<Long, Int, ByteArray, Any?> {
    /**
     * The captured values go first, in constructor order, then the three callback arguments.
     */
    override fun invoke(p1: Long, p2: Int, p3: ByteArray): Any? =
        FexCodeMaps.onBlock(
            mode, blockSet, entries,
            output, firstSet, enabled,
            secondSet, counter, p1, p2, p3
        )
}
