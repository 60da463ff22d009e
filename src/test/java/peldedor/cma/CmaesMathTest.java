/*
 * Checks CmaesMath's eigen-decomposition and matrix square roots on random 7 by 7 symmetric
 * matrices.
 */
package peldedor.cma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class CmaesMathTest {
    private static final int N = 7;
    /**
     * The fixed seed gives every run the same matrices and vectors.
     */
    private final Random random = new Random(7);

    /**
     * Each lower-triangle draw is mirrored into the upper triangle, giving the symmetric input
     * eigen requires.
     */
    private double[][] randomSymmetric() {
        double[][] a = new double[N][N];
        for (int i = 0; i < N; i++) {
            for (int j = 0; j <= i; j++) {
                a[i][j] = a[j][i] = random.nextGaussian();
            }
        }
        return a;
    }

    @Test
    void eigenRebuildsTheMatrixAndLeavesItUnchanged() {
        double[][] a = randomSymmetric();
        double[][] copy = new double[N][];
        for (int i = 0; i < N; i++) {
            copy[i] = a[i].clone();
        }
        double[] values = new double[N];
        double[][] vectors = new double[N][N];
        CmaesMath.eigen(a, values, vectors);
        for (int i = 0; i < N; i++) {
            // The input must be left untouched. V diag(values) V^T must rebuild it to 1e-9, where
            // entry j of row i sums vectors[i][k] * values[k] * vectors[j][k] over k.
            assertArrayEquals(copy[i], a[i]);
            double[] row = new double[N];
            for (int j = 0; j < N; j++) {
                for (int k = 0; k < N; k++) {
                    row[j] += vectors[i][k] * values[k] * vectors[j][k];
                }
            }
            assertArrayEquals(a[i], row, 1e-9);
        }
    }

    @Test
    void squareRootsOfACovarianceUndoEachOtherAndSquareToIt() {
        // M M^T is positive semi-definite. Adding 0.1 to the diagonal lifts every eigenvalue to at
        // least 0.1, far above MIN_EIGENVALUE, so the floor never alters the roots.
        double[][] m = randomSymmetric();
        double[][] c = new double[N][N];
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                for (int k = 0; k < N; k++) {
                    c[i][j] += m[i][k] * m[j][k];
                }
            }
            c[i][i] += 0.1;
        }
        double[] z = new double[N];
        double[] cz = new double[N];
        for (int i = 0; i < N; i++) {
            z[i] = random.nextGaussian();
        }
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                cz[i] += c[i][j] * z[j];
            }
        }
        double[] root = CmaesMath.squareRootApply(c, z);
        // C^(-1/2) applied to C^(1/2) z must give z back, and C^(1/2) applied twice must equal C
        // z.
        assertArrayEquals(z, CmaesMath.inverseSquareRootApply(c, root), 1e-8);
        assertArrayEquals(cz, CmaesMath.squareRootApply(c, root), 1e-8);
    }
}
