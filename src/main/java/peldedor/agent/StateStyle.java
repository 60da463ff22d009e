package peldedor.agent;

import java.util.Arrays;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4050;

/**
 * Builds the 11-dimensional "StateStyle" vector describing the agent and its
 * target.
 *
 * <pre>
 *  0      target_x - self_x
 *  1      target_y - self_y
 *  2      target_z - self_z
 *  3      velocity x (self)
 *  4      velocity y (self)
 *  5      velocity z (self)
 *  6      velocity x (target)
 *  7      velocity y (target)
 *  8      velocity z (target)
 *  9      sneaking (self)   0/1
 * 10      sneaking (target) 0/1
 * </pre>
 *
 * Offsets and velocities are shifted by 0.5 so that plus or minus
 * {@link #MAX_DISTANCE} and {@link #MAX_SPEED} span the range 0..1.
 */
public final class StateStyle {
    /** Length of the StateStyle vector. */
    public static final int DIM = 11;
    /** Offset, in blocks, that maps to the edge of the 0..1 range. */
    public static final double MAX_DISTANCE = 8.0;
    /** Speed per tick that maps to the edge of the 0..1 range. */
    public static final double MAX_SPEED = 2.0;
    /**
     * Once this many frames have accumulated, a halving {@link Buffer} halves
     * itself.
     */
    public static final int RETRIEVE_FRAMES_BEFORE_HALVING = 20;
    /** Default StateStyle to substitute for empty {@link Buffer}. */
    public static final double[] DEFAULT_STYLE = {0.5, 0.5, 0.5, 0.5,
            0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5};

    private StateStyle() {
    }

    /**
     * Computes one StateStyle frame from the agent's own {@code entity} and its
     * current {@code target}. {@code target} may be {@code null}.
     */
    public static double[] frame(class_1297 self, class_1297 target) {
        double[] s = new double[DIM];
        class_243 selfPos = self.method_73189();
        class_243 selfVel = self.method_18798();
        // Speeds map as 0.5 + v / 4, so 1.0 per tick gives 0.75. Nothing is clamped, so speeds
        // beyond 2 fall outside 0..1.
        s[3] = normaliseSpeed(selfVel.field_1352);
        s[4] = normaliseSpeed(selfVel.field_1351);
        s[5] = normaliseSpeed(selfVel.field_1350);
        s[9] = isSneaking(self) ? 1.0 : 0.0;

        if (target != null) {
            class_243 targetPos = target.method_73189();
            // An offset of 4 blocks gives 0.5 + 4 / 16 = 0.75. Offsets beyond 8 blocks fall
            // outside 0..1.
            s[0] = normaliseOffset(targetPos.field_1352 - selfPos.field_1352);
            s[1] = normaliseOffset(targetPos.field_1351 - selfPos.field_1351);
            s[2] = normaliseOffset(targetPos.field_1350 - selfPos.field_1350);
            class_243 targetVel = target.method_18798();
            s[6] = normaliseSpeed(targetVel.field_1352);
            s[7] = normaliseSpeed(targetVel.field_1351);
            s[8] = normaliseSpeed(targetVel.field_1350);
            s[10] = isSneaking(target) ? 1.0 : 0.0;
        } else {
            // No target this frame: fill the target slots with the neutral 0.5.
            for (int i = 0; i <= 2; i++) {
                s[i] = 0.5;
            }
            for (int i = 6; i <= 8; i++) {
                s[i] = 0.5;
            }
            s[10] = 0.5;
        }
        return s;
    }

    /** True when the entity's eye height matches its crouching eye height. */
    public static boolean isSneaking(class_1297 entity) {
        // Eye height is taken relative to the entity's y and compared with the eye height of the
        // crouching pose. The 1e-9 tolerance absorbs floating-point error.
        double eyeHeight = entity.method_23320() - entity.method_23318();
        double crouchingEyeHeight =
                entity.method_18377(class_4050.field_18081).comp_2187();
        return Math.abs(eyeHeight - crouchingEyeHeight) < 1e-09;
    }

    /** Returns the point of {@code box} nearest to {@code point}. */
    public static class_243 closestPoint(class_238 box, class_243 point) {
        // Each axis is clamped on its own, so a point inside the box comes back unchanged.
        return new class_243(clamp(point.field_1352, box.field_1323, box.field_1320),
                clamp(point.field_1351, box.field_1322, box.field_1325),
                clamp(point.field_1350, box.field_1321, box.field_1324));
    }

    /** Squared Euclidean distance between two StateStyle vectors. */
    public static double squaredDistance(double[] first, double[] second) {
        // Both vectors need at least DIM entries, and extra entries are ignored. While values stay
        // within 0..1, each slot adds at most 1.
        double sum = 0.0;
        for (int i = 0; i < DIM; i++) {
            double d = first[i] - second[i];
            sum += d * d;
        }
        return sum;
    }

    private static double clamp(double value, double lo, double hi) {
        return value < lo ? lo : (value > hi ? hi : value);
    }

    private static double normaliseOffset(double v) {
        return 0.5 + v / (2.0 * MAX_DISTANCE);
    }

    private static double normaliseSpeed(double v) {
        return 0.5 + v / (2.0 * MAX_SPEED);
    }

    /**
     * Accumulator over StateStyle frames.
     * <p> Frames are summed; when halving is enabled and the count reaches
     * {@link #RETRIEVE_FRAMES_BEFORE_HALVING}, the sum and the count are halved so
     * older frames fade out.
     */
    public static final class Buffer {
        private final double[] sum = new double[DIM];
        private final boolean halving;
        private int frames;

        public Buffer(boolean halving) {
            this.halving = halving;
        }

        public void add(double[] frame) {
            for (int i = 0; i < DIM; i++) {
                sum[i] += frame[i];
            }
            frames++;
            // The count rises by one per add, so halving normally fires at exactly 20 and leaves
            // 10. The mean is unchanged while every earlier frame's weight halves.
            if (this.halving && frames >= RETRIEVE_FRAMES_BEFORE_HALVING) {
                for (int i = 0; i < DIM; i++) {
                    sum[i] *= 0.5;
                }
                // Integer division rounds an odd count down.
                frames /= 2;
            }
        }

        public boolean isEmpty() {
            return frames <= 0;
        }

        /** Mean StateStyle, or an all-zero vector if no frames have been added. */
        public double[] mean() {
            double[] out = new double[DIM];
            // With no frames the result stays all-zero instead of dividing by zero.
            if (frames > 0) {
                for (int i = 0; i < DIM; i++) {
                    out[i] = sum[i] / frames;
                }
            }
            return out;
        }

        public double[] meanOrDefault() {
            // The default is cloned so callers cannot modify the shared constant.
            return isEmpty() ? DEFAULT_STYLE.clone() : mean();
        }

        public void clear() {
            Arrays.fill(sum, 0.0);
            this.frames = 0;
        }

        public double[] sumCopy() {
            // Returns a copy so callers cannot change the running sum.
            return sum.clone();
        }

        public int frameCount() {
            return frames;
        }

        public void restore(double[] sumValues, int frameCount) {
            Arrays.fill(sum, 0.0);
            if (sumValues != null) {
                for (int i = 0; i < DIM && i < sumValues.length; i++) {
                    // Non-finite saved sums become 0. Missing trailing entries stay 0 and extra
                    // ones are ignored.
                    sum[i] = Double.isFinite(sumValues[i]) ? sumValues[i] : 0.0;
                }
            }
            // A negative count restores as empty.
            this.frames = Math.max(0, frameCount);
        }
    }
}
