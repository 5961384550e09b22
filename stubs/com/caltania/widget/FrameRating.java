// Stand-in for the Wine container engine's frame-rate widget (com.caltania.widget.FrameRating), which
// is not part of this project. It shows nothing, so the frames it is told about are not kept.
package com.caltania.widget;

/** The on-screen frames-per-second figure: not shown in this stand-in. */
public class FrameRating {
    /** Starts counting afresh. */
    public void trackDisplayFrames() {}

    /** Counts one displayed frame. */
    public void countDisplayFrame() {}

    /** Counts a frame displayed earlier, at [timeMs]. */
    public void countEarlierFrame(long timeMs) {}

    /** Refreshes the figure at [nowMs]. */
    public void update(long nowMs) {}
}
