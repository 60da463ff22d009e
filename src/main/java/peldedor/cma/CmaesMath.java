package peldedor.cma;

import java.util.Random;

/** The linear algebra CMA-ES needs on small symmetric matrices. */
public final class CmaesMath {
    /** Eigenvalues of a covariance are floored here before roots are taken. */
    public static final double MIN_EIGENVALUE = 1e-20;

    private static final int MAX_SWEEPS = 100;
    private static final Random RANDOM = new Random();

    private CmaesMath() {
    }

    public static double[][] identity(int n) {
        double[][] m = new double[n][n];
        for (int i = 0; i < n; i++) {
            m[i][i] = 1.0;
        }
        return m;
    }

    /** One draw from N(0,1). */
    public static double standardNormal() {
        return RANDOM.nextGaussian();
    }

    public static double norm(double[] v) {
        double sum = 0.0;
        for (double x : v) {
            sum += x * x;
        }
        return Math.sqrt(sum);
    }

    /** {@code C^(1/2) z}. */
    public static double[] squareRootApply(double[][] c, double[] z) {
        return powerApply(c, z, 0.5);
    }

    /** {@code C^(-1/2) v}. */
    public static double[] inverseSquareRootApply(double[][] c, double[] v) {
        return powerApply(c, v, -0.5);
    }

    /** {@code B diag(d^power) B^T x}, with the eigenvalues d floored at {@link #MIN_EIGENVALUE}. */
    private static double[] powerApply(double[][] c, double[] x, double power) {
        int n = x.length;
        double[] values = new double[n];
        double[][] vectors = new double[n][n];
        eigen(c, values, vectors);
        double[] out = new double[n];
        for (int k = 0; k < n; k++) {
            double projection = 0.0;
            for (int i = 0; i < n; i++) {
                projection += vectors[i][k] * x[i];
            }
            projection *= Math.pow(Math.max(values[k], MIN_EIGENVALUE), power);
            for (int i = 0; i < n; i++) {
                out[i] += vectors[i][k] * projection;
            }
        }
        return out;
    }

    /**
     * Eigen-decomposition of the symmetric matrix {@code a} by cyclic Jacobi rotations.
     * {@code a} is left unchanged; {@code vectors[i][k]} is the i-th entry of the
     * eigenvector of {@code values[k]}, so {@code a = V diag(values) V^T}.
     */
    public static void eigen(double[][] a, double[] values, double[][] vectors) {
        int n = a.length;
        double[][] m = new double[n][];
        for (int i = 0; i < n; i++) {
            m[i] = a[i].clone();
            for (int j = 0; j < n; j++) {
                vectors[i][j] = i == j ? 1.0 : 0.0;
            }
        }
        for (int sweep = 0; sweep < MAX_SWEEPS; sweep++) {
            double off = 0.0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += m[p][q] * m[p][q];
                }
            }
            if (off < 1e-30) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    if (m[p][q] != 0.0) {
                        rotate(m, vectors, p, q);
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            values[i] = m[i][i];
        }
    }

    /** One Jacobi rotation that zeroes {@code m[p][q]}. */
    private static void rotate(double[][] m, double[][] vectors, int p, int q) {
        int n = m.length;
        double theta = (m[q][q] - m[p][p]) / (2.0 * m[p][q]);
        double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
        if (theta == 0.0) {
            t = 1.0;
        }
        double c = 1.0 / Math.sqrt(t * t + 1.0);
        double s = t * c;
        for (int k = 0; k < n; k++) {
            double mkp = m[k][p];
            double mkq = m[k][q];
            m[k][p] = c * mkp - s * mkq;
            m[k][q] = s * mkp + c * mkq;
        }
        for (int k = 0; k < n; k++) {
            double mpk = m[p][k];
            double mqk = m[q][k];
            m[p][k] = c * mpk - s * mqk;
            m[q][k] = s * mpk + c * mqk;
        }
        for (int k = 0; k < n; k++) {
            double vkp = vectors[k][p];
            double vkq = vectors[k][q];
            vectors[k][p] = c * vkp - s * vkq;
            vectors[k][q] = s * vkp + c * vkq;
        }
    }
}
