package peldedor.agent;

import java.util.Arrays;

/**
 * The 7-dimensional decision vector: per-tick press probabilities of
 * forward, back, left, right, jump, sneak and sprint, each in [0,1].
 */
public final class Params {
    public static final int DIM = 7;

    private Params() {
    }

    /** The neutral policy: every key pressed half of the time. */
    public static double[] defaults() {
        double[] params = new double[DIM];
        Arrays.fill(params, 0.5);
        return params;
    }

    /** Bounds entry {@code index} to [0,1]. */
    public static double clamp(int index, double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /** Bounds every entry to [0,1], in place. */
    public static void clampAll(double[] params) {
        for (int i = 0; i < params.length; i++) {
            params[i] = clamp(i, params[i]);
        }
    }
}
