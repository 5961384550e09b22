/*
 * Turns a stream of temperature readings into a fan percent, one update call per reading along
 * with the elapsed seconds. Each reading is smoothed first. At or above 90 °C, raw or smoothed,
 * the fan is forced to 100 and the integral cleared. Otherwise a feed-forward curve plus a scaled
 * integral of the excess over 78 °C gives a target clamped to 20–100, which is then rate-limited
 * and snapped to steps of 5. State carries across calls until reset.
 */
package app.jalmetra.powercontrol.fan;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class FanTempController {
    private static final double MIN_FAN_PERCENT = 20.0;
    private static final double MAX_FAN_PERCENT = 100.0;
    private static final double ONSET_C = 78.0;
    private static final double MAX_C = 90.0;

    private final double ki = 0.25;

    private double integralCSeconds = 0.0;

    private double rawPercent = 20.0;
    private double appliedPercent = 20.0;

    private static final double TEMP_SMOOTH_ALPHA = 0.25;
    private Double smoothedTempC = null;

    private static final double RAMP_UP_RATE = 3.0;
    private static final double RAMP_DOWN_RATE = 1.5;

    private boolean overrideEngaged = false;

    private int emittedPercent = MathKt.roundToInt(MIN_FAN_PERCENT);

    public final boolean getOverrideEngaged() {
        return overrideEngaged;
    }

    public final Double getSmoothedTempC() {
        return smoothedTempC;
    }

    public final int getRawIntegerPercent() {
        return MathKt.roundToInt(rawPercent);
    }

    public final void reset() {
        integralCSeconds = 0.0;
        rawPercent = MIN_FAN_PERCENT;
        appliedPercent = MIN_FAN_PERCENT;
        overrideEngaged = false;
        smoothedTempC = null;
        emittedPercent = MathKt.roundToInt(MIN_FAN_PERCENT);
    }

    public final int update(double tempC, double dtSeconds) {
        // Exponential smoothing with alpha 0.25: if the previous value is 80 and the reading is
        // 84, the result is 80 + 0.25*4 = 81. The first call after construction or reset takes the
        // reading unchanged.
        double smooth = smoothedTempC != null
                ? smoothedTempC + TEMP_SMOOTH_ALPHA * (tempC - smoothedTempC)
                : tempC;
        smoothedTempC = smooth;

        if (tempC >= MAX_C || smooth >= MAX_C) {
            integralCSeconds = 0.0;
            overrideEngaged = true;
            rawPercent = MAX_FAN_PERCENT;
            appliedPercent = MAX_FAN_PERCENT;
            emittedPercent = MathKt.roundToInt(MAX_FAN_PERCENT);
            return emittedPercent;
        }

        overrideEngaged = false;
        double e = smooth - ONSET_C;

        double ff = feedForward(smooth);
        // The integral is in degree-seconds and is floored at zero, so time spent below onset
        // builds no negative credit that would delay a later response.
        double newIntegral = RangesKt.coerceAtLeast(integralCSeconds + e * dtSeconds, 0.0);
        double outTentative = output(ff, newIntegral);
        // Hold the integral while the output saturates and the error still pushes upward.
        boolean antiWindupTrip = (outTentative > MAX_FAN_PERCENT) && (e >= 0.0);
        if (!antiWindupTrip) {
            integralCSeconds = newIntegral;
        }

        double out = output(ff, integralCSeconds);
        double raw = clamp(out, MIN_FAN_PERCENT, MAX_FAN_PERCENT);
        rawPercent = raw;

        // Limit how far the applied percent may move in this step.
        double desired = raw;
        // The percent may rise 3 points per second but fall only 1.5. With dt 2 and applied 40, a
        // target of 70 moves applied to 46.
        double maxStep = (desired >= appliedPercent ? RAMP_UP_RATE : RAMP_DOWN_RATE) * dtSeconds;
        double delta = RangesKt.coerceIn(desired - appliedPercent, -maxStep, maxStep);
        appliedPercent = clamp(appliedPercent + delta, MIN_FAN_PERCENT, MAX_FAN_PERCENT);

        emittedPercent = quantize(appliedPercent, emittedPercent);
        return emittedPercent;
    }

    private double clamp(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    private double interpolate(double x, double x0, double x1, double y0, double y1) {
        return y0 + ((x - x0) / (x1 - x0)) * (y1 - y0);
    }

    private double feedForward(double tMeasured) {
        if (tMeasured <= 60.0) return MIN_FAN_PERCENT;
        // Between 60 and 78 °C the curve rises linearly from 20 to 60 percent, so 69 °C gives 40.
        // From 78 to 90 °C it climbs from 60 to 100.
        if (tMeasured <= ONSET_C) return interpolate(tMeasured, 60.0, ONSET_C, MIN_FAN_PERCENT, 60.0);
        if (tMeasured < MAX_C) return interpolate(tMeasured, ONSET_C, MAX_C, 60.0, MAX_FAN_PERCENT);
        return MAX_FAN_PERCENT;
    }

    private int quantize(double value, int previous) {
        final double minStep = 2.5;
        double diff = Math.abs(value - previous);
        // Changes under 3.75 points keep the previous value as hysteresis. With previous 40,
        // applied 43 stays at 40, while applied 44 rounds to 45.
        if (diff < minStep * 1.5) {
            return previous;
        }
        int p = MathKt.roundToInt(value / 5) * 5;
        int min5 = MathKt.roundToInt(MIN_FAN_PERCENT);
        int max5 = MathKt.roundToInt(MAX_FAN_PERCENT);
        return RangesKt.coerceIn(p, min5, max5);
    }

    private double output(double feedForward, double integralTerm) {
        return feedForward + ki * integralTerm;
    }
}
