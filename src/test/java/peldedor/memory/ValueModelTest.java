/*
 * Checks ValueModel on samples with a known best action. fed draws random states and actions and
 * scores each as the first state entry minus the squared distance from the action to BEST. With
 * 40000 samples, greedy on a fixed state must come within 0.06 of BEST in every coordinate. With
 * only 10 samples, the model must report itself unusable and greedy must return null.
 */
package peldedor.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ValueModelTest {
    private static final double[] BEST = {0.2, 0.8, 0.5, 0.0, 1.0, 0.35, 0.6};

    /** Feeds {@code count} samples of v(s,a) = -|a - BEST|^2 + s_0. */
    private static ValueModel fed(int count) {
        // The fixed seed makes every run feed the same samples, so the 0.06 tolerance check is
        // repeatable.
        Random random = new Random(3);
        ValueModel model = new ValueModel();
        for (int n = 0; n < count; n++) {
            double[] state = new double[ValueModel.STATE_DIM];
            double[] action = new double[ValueModel.ACTION_DIM];
            for (int i = 0; i < state.length; i++) {
                state[i] = random.nextDouble();
            }
            double value = state[0];
            for (int j = 0; j < action.length; j++) {
                action[j] = random.nextDouble();
                value -= (action[j] - BEST[j]) * (action[j] - BEST[j]);
            }
            model.add(state, action, value);
        }
        return model;
    }

    @Test
    void greedyFindsTheMaximiserOfAConcaveQuadratic() {
        double[] state = new double[ValueModel.STATE_DIM];
        Arrays.fill(state, 0.5);
        assertArrayEquals(BEST, fed(40000).greedy(state), 0.06);
    }

    @Test
    void tooFewPointsIsNotUsable() {
        ValueModel model = fed(10);
        assertFalse(model.isUsable());
        assertNull(model.greedy(new double[ValueModel.STATE_DIM]));
    }
}
