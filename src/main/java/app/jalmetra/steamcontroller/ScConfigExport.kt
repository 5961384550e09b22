/*
 * Serializable record of one exported config: a format tag, a version defaulting to 1, a name, a
 * kind, a payload string and an optional overlay, with equality, hashing and text form written out
 * by hand over all six fields.
 */
package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

@Serializable
class ScConfigExport(val format: String, private val version: Int = 1, val name: String, val kind: ScConfigKind, val payload: String, val overlay: String? = null) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScConfigExport) return false
        if (format != other.format) return false
        // The private version still takes part, so two exports that differ only in version are
        // unequal.
        if (version != other.version) return false
        if (name != other.name) return false
        if (kind != other.kind) return false
        if (payload != other.payload) return false
        if (overlay != other.overlay) return false
        return true
    }
    /**
     * Folds the fields in equality order with multiplier 31; a null overlay adds 0, so equal
     * exports hash alike.
     */
    override fun hashCode(): Int {
        var r = format.hashCode()
        r = 31 * r + version.hashCode()
        r = 31 * r + name.hashCode()
        r = 31 * r + kind.hashCode()
        r = 31 * r + payload.hashCode()
        r = 31 * r + (overlay?.hashCode() ?: 0)
        return r
    }
    override fun toString(): String {
        return "ScConfigExport(format=$format, version=$version, name=$name, kind=$kind, payload=$payload, overlay=$overlay)"
    }
}
