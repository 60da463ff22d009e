/*
 * Checks StateStyle's frame encoding and its frame buffer against hand-worked numbers.
 */
package peldedor.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class StateStyleTest {

    @Test
    void frameNormalisesOffsetsVelocitiesAndSneaking() {
        class_1297 self = new class_1297(null);
        self.method_5814(1.0, 64.0, 1.0);
        self.method_18799(new class_243(0.4, 0.0, -0.4));
        class_1297 target = new class_1297(null);
        target.method_5814(5.0, 65.0, -1.0);
        target.method_18799(new class_243(-2.0, 1.0, 4.0));
        target.method_5660(true);

        // The expected values follow 0.5 + d/16 for the offset (4, 1, -2 give 0.75, 0.5625, 0.375)
        // and 0.5 + v/4 for velocities. For self, 0.4, 0, -0.4 give 0.6, 0.5, 0.4; for the target,
        // -2, 1, 4 give 0.0, 0.75, 1.5, so entries can leave [0,1]. The last two entries are the
        // sneak flags of self, then the target.
        assertArrayEquals(new double[] {0.75, 0.5625, 0.375, 0.6, 0.5, 0.4, 0.0, 0.75, 1.5, 0.0, 1.0},
                StateStyle.frame(self, target), 1e-12);
        double[] alone = StateStyle.frame(self, null);
        // With no target, its offset, velocity and sneak entries sit at 0.5, while self's entries
        // keep their values.
        assertArrayEquals(new double[] {0.5, 0.5, 0.5, 0.6, 0.5, 0.4, 0.5, 0.5, 0.5, 0.0, 0.5}, alone, 1e-12);
    }

    @Test
    void halvingBufferLetsOldFramesFade() {
        StateStyle.Buffer halving = new StateStyle.Buffer(true);
        StateStyle.Buffer plain = new StateStyle.Buffer(false);
        double[] zero = new double[StateStyle.DIM];
        double[] one = new double[StateStyle.DIM];
        Arrays.fill(one, 1.0);
        for (int i = 0; i < StateStyle.RETRIEVE_FRAMES_BEFORE_HALVING; i++) {
            halving.add(zero);
            plain.add(zero);
        }
        // The expected means imply 20 frames before halving. The halving buffer keeps 10 zeros, so
        // one added frame of ones gives a mean of 1/11, against 1/21 for the plain buffer's 20
        // zeros.
        assertEquals(StateStyle.RETRIEVE_FRAMES_BEFORE_HALVING / 2, halving.frameCount());
        halving.add(one);
        plain.add(one);
        assertEquals(1.0 / 11, halving.mean()[0], 1e-12);
        assertEquals(1.0 / 21, plain.mean()[0], 1e-12);
        // An emptied buffer's meanOrDefault falls back to DEFAULT_STYLE.
        halving.clear();
        assertArrayEquals(StateStyle.DEFAULT_STYLE, halving.meanOrDefault());
    }
}
