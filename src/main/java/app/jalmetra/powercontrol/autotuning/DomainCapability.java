/*
 * Immutable flags describing a tuning domain: whether it is available and whether it can be raised
 * or trimmed. Only canRaise and canTrim have getters, yet available still takes part in equals,
 * hashCode and toString, so two instances that differ only there are unequal.
 */
package app.jalmetra.powercontrol.autotuning;

public final class DomainCapability {
    private final boolean available;
    private final boolean canRaise;
    private final boolean canTrim;

    public DomainCapability(boolean available, boolean canRaise, boolean canTrim) {
        this.available = available;
        this.canRaise = canRaise;
        this.canTrim = canTrim;
    }

    public final boolean getCanRaise() {
        return canRaise;
    }

    public final boolean getCanTrim() {
        return canTrim;
    }

    @java.lang.Override
    public boolean equals(@org.jetbrains.annotations.Nullable
    java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DomainCapability)) {
            return false;
        }
        DomainCapability other = (DomainCapability) o;
        return available == other.available
                && canRaise == other.canRaise
                && canTrim == other.canTrim;
    }

    @java.lang.Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false; with all three true the result
        // is (1231*31+1231)*31+1231 = 1222383.
        return (Boolean.hashCode(available) * 31 + Boolean.hashCode(canRaise)) * 31 + Boolean.hashCode(canTrim);
    }

    @java.lang.Override
    @org.jetbrains.annotations.NotNull
    public java.lang.String toString() {
        return "DomainCapability(available=" + available + ", canRaise=" + canRaise + ", canTrim=" + canTrim + ")";
    }
}
