/*
 * Immutable holder of three character offsets for one laid-out line (start, end and breakEnd), set
 * once by the constructor and read only through getters.
 */
package app.jalmetra.optimize;

/**
 * A single laid-out line as character offsets.
 */
public final class Line {
    private final int start;
    private final int end;
    /**
     * Stored apart from end; the constructor does not check any ordering among the three offsets.
     */
    private final int breakEnd;

    public Line(int start, int end, int breakEnd) {
        this.start = start;
        this.end = end;
        this.breakEnd = breakEnd;
    }

    public final int getBreakEnd() {
        return breakEnd;
    }

    public final int getEnd() {
        return end;
    }

    public final int getStart() {
        return start;
    }
}
