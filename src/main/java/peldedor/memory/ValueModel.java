package peldedor.memory;

import peldedor.cma.CmaesMath;

import java.util.Arrays;

/**
 * A local quadratic value model over (state, action) pairs.
 *
 * The value of a pair is fitted in an affine feature space,
 *
 *     v(s,a) ~= theta . phi(s,a),
 *
 * by Bayesian linear regression. The features are the state, the action and their
 * tensor products:
 *
 *     constant + state + action + state (x) action + action (x) action.
 *
 * Fitting centres the target on a prior policy. The ridge penalty is chosen by the
 * evidence (marginal likelihood) over a small grid.
 *
 * For a fixed state the action block is made negative definite, and the argmax becomes the
 * box-constrained quadratic program
 *
 *     maximise  const(s) + lin(s)^T a + a^T H a,   a in [0,1]^7
 *
 * which is solved by enumerating, for every coordinate, whether it is free or held at 0 or 1,
 * i.e. 3^7 = 2,187 candidates, each a small linear solve checked against the KKT conditions.
 */
public final class ValueModel {

    public static final int STATE_DIM = 12;
    public static final int ACTION_DIM = 7;
    /**
     * 1 + 12 + 7 + 84 + 49 = 153. The action-by-action block holds both a_i*a_j and a_j*a_i, so
     * the Gram matrix has repeated columns and is singular without the ridge term.
     */
    public static final int FEATURES = 1 + STATE_DIM + ACTION_DIM + STATE_DIM * ACTION_DIM + ACTION_DIM * ACTION_DIM;

    /** Evidence-driven grid for the ridge penalty; chosen by the marginal likelihood. */
    private static final double[] LAMBDA_GRID = {1e-4, 1e-3, 1e-2, 1e-1, 1.0, 10.0, 100.0};

    private static final int MIN_POINTS = 16;
    /** Eigenvalues of the action-action block are clamped to at most minus this. */
    private static final double CONCAVITY_MARGIN = 1e-6;

    private static final double TWO_PI = 2.0 * Math.PI;

    /** Sufficient statistics: the Gram matrix and right-hand side of the fit. */
    private final double[][] gram = new double[FEATURES][FEATURES];
    private final double[] rhs = new double[FEATURES];
    private double sumSquares;
    private int points;

    private boolean dirty = true;
    private double[] theta;
    /** Per set of free action coordinates (bit mask), the inverse of that block of {@link #quadratic}. */
    private double[][][] blockInverse = new double[1 << ACTION_DIM][][];

    /** Adds one observation as a rank-one update of the sufficient statistics. */
    public void add(double[] state, double[] action, double score) {
        double[] phi = features(state, action);
        for (int a = 0; a < FEATURES; a++) {
            double pa = phi[a];
            // A zero feature adds nothing to its row or to rhs. Its column entries in other rows
            // are zero products as well.
            if (pa == 0.0) {
                continue;
            }
            double[] row = gram[a];
            for (int b = 0; b < FEATURES; b++) {
                row[b] += pa * phi[b];
            }
            rhs[a] += pa * score;
        }
        sumSquares += score * score;
        points++;
        dirty = true;
    }

    /**
     * Removes one observation previously added with the same score. The sufficient
     * statistics are exactly additive, so deleting a point is the same rank-one update as
     * adding it.
     *
     * The caller must pass back exactly what was added.
     */
    public void remove(double[] state, double[] action, double score) {
        double[] phi = features(state, action);
        for (int a = 0; a < FEATURES; a++) {
            double pa = phi[a];
            if (pa == 0.0) {
                continue;
            }
            double[] row = gram[a];
            for (int b = 0; b < FEATURES; b++) {
                // Subtraction undoes an earlier addition only up to floating-point rounding.
                row[b] -= pa * phi[b];
            }
            rhs[a] -= pa * score;
        }
        sumSquares -= score * score;
        // The count never drops below zero, but the sums are subtracted regardless.
        points = Math.max(0, points - 1);
        dirty = true;
    }

    /** Forgets everything. */
    public void clear() {
        for (double[] row : gram) {
            Arrays.fill(row, 0.0);
        }
        Arrays.fill(rhs, 0.0);
        sumSquares = 0.0;
        points = 0;
        theta = null;
        usable = false;
        dirty = true;
    }

    public int points() {
        return points;
    }

    /** The ridge penalty chosen for the last fit, or {@code NaN} if the fit failed. */
    public double chosenLambda() {
        if (dirty) {
            fit();
        }
        return chosenLambda;
    }

    private double chosenLambda = Double.NaN;

    /** Nanoseconds spent inside the last successful or skipped {@link #fit()}. */
    private long lastFitNanos;

    public long lastFitNanos() {
        if (dirty) {
            fit();
        }
        return lastFitNanos;
    }

    /** The (state, action) feature map phi. */
    public static double[] features(double[] state, double[] action) {
        // Reads the first 12 state and 7 action entries, so shorter arrays throw.
        double[] phi = new double[FEATURES];
        int k = 0;
        phi[k++] = 1.0;
        for (int i = 0; i < STATE_DIM; i++) {
            phi[k++] = state[i];
        }
        for (int j = 0; j < ACTION_DIM; j++) {
            phi[k++] = action[j];
        }
        for (int i = 0; i < STATE_DIM; i++) {
            for (int j = 0; j < ACTION_DIM; j++) {
                phi[k++] = state[i] * action[j];
            }
        }
        for (int i = 0; i < ACTION_DIM; i++) {
            for (int j = 0; j < ACTION_DIM; j++) {
                phi[k++] = action[i] * action[j];
            }
        }
        return phi;
    }

    /**
     * The coefficients, in feature space, of the prior surface {@code -|a - p|^2}, which
     * the fit is centred on.
     */
    public static double[] priorFeatures(double[] priorPolicy) {
        double[] phi = new double[FEATURES];
        phi[0] = 0.0;
        for (int j = 0; j < ACTION_DIM; j++) {
            // -|a - p|^2 = -|p|^2 + 2 p . a - a . a; only the diagonal action-action entries are
            // set.
            phi[0] -= priorPolicy[j] * priorPolicy[j];
            phi[1 + STATE_DIM + j] = 2.0 * priorPolicy[j];
        }
        int quad = 1 + STATE_DIM + ACTION_DIM + STATE_DIM * ACTION_DIM;
        for (int j = 0; j < ACTION_DIM; j++) {
            phi[quad + j * ACTION_DIM + j] = -1.0;
        }
        return phi;
    }

    public boolean isUsable() {
        if (dirty) {
            fit();
        }
        return usable;
    }

    /** The fitted coefficients, or {@code null} if there is no fit. */
    public double[] coefficients() {
        if (dirty) {
            fit();
        }
        // A copy, so callers cannot alter the fitted coefficients.
        return theta == null ? null : theta.clone();
    }

    /** The model's value of an arbitrary (state, action) pair, or {@code NaN} if unusable. */
    public double valueOf(double[] state, double[] action) {
        if (!isUsable()) {
            return Double.NaN;
        }
        return value(state, action);
    }

    private boolean usable;

    /**
     * Bayesian linear regression, with the evidence choosing the ridge penalty.
     *
     * For each lambda on the grid the standardised system {@code A = X^T X / s^2 + lambda I}
     * is factorised, solved for the residual coefficients, and scored by
     *
     *     -1/2 [ n log 2pi + log|A| - D log lambda + n - theta . X^T r / s^2 ]
     *
     * where s^2 is the mean squared residual from the prior surface. {@code log|A|} comes from
     * the same Cholesky that solves for theta, so each grid point costs one factorisation.
     */
    private void fit() {
        long started = System.nanoTime();
        // Cleared first so that an early return is not retried on every query. A failed fit stays
        // failed until the data or the policy changes.
        dirty = false;
        usable = false;
        theta = null;
        chosenLambda = Double.NaN;
        // Below 16 points the model is unusable: greedy returns null and valueOf returns NaN.
        if (points < MIN_POINTS) {
            lastFitNanos = System.nanoTime() - started;
            return;
        }

        /*
         * Regress the residual r = v - v(prior), not v, so the zero-mean prior on the
         * coefficients shrinks toward the prior surface rather than toward zero.
         */
        double[] prior = priorFeatures(defaultPolicy);
        double[] gramPrior = new double[FEATURES];
        for (int a = 0; a < FEATURES; a++) {
            double sum = 0.0;
            double[] row = gram[a];
            for (int b = 0; b < FEATURES; b++) {
                sum += row[b] * prior[b];
            }
            gramPrior[a] = sum;
        }
        double priorQuadratic = 0.0;
        for (int a = 0; a < FEATURES; a++) {
            priorQuadratic += prior[a] * gramPrior[a];
        }
        // |y - X p|^2 expanded as sum y^2 - 2 p . X^T y + p^T G p, so no data points need to be
        // stored.
        double rss = sumSquares - 2.0 * dot(prior, rhs) + priorQuadratic;

        /* Run the whole regression in units of the residual's own scale. */
        double scaleSquared = Math.max(rss / points, 1e-12);

        double[] centered = new double[FEATURES];
        for (int a = 0; a < FEATURES; a++) {
            // This is X^T r / s^2, the right-hand side for the residual coefficients.
            centered[a] = (rhs[a] - gramPrior[a]) / scaleSquared;
        }
        double[][] standard = new double[FEATURES][FEATURES];
        for (int a = 0; a < FEATURES; a++) {
            for (int b = 0; b < FEATURES; b++) {
                standard[a][b] = gram[a][b] / scaleSquared;
            }
        }

        double bestLambda = LAMBDA_GRID[0];
        double bestEvidence = Double.NEGATIVE_INFINITY;
        double[] bestTheta = null;
        double[][] factor = new double[FEATURES][FEATURES];
        double[][] ridge = new double[FEATURES][FEATURES];
        for (double lambda : LAMBDA_GRID) {
            for (int a = 0; a < FEATURES; a++) {
                System.arraycopy(standard[a], 0, ridge[a], 0, FEATURES);
                ridge[a][a] += lambda;
            }
            // Adding lambda > 0 to a positive semidefinite matrix makes it positive definite. NaN
            // can come only from rounding, and that lambda is then skipped.
            double logDet = cholesky(ridge, factor);
            if (Double.isNaN(logDet)) {
                continue;
            }
            double[] candidate = choleskySolve(factor, centered);

            /* Log marginal likelihood, with the noise variance fixed by the standardisation. */
            double quadratic = dot(candidate, centered);
            // Only logDet, D log lambda and quadratic change with lambda; the n log 2pi and n
            // terms just shift the evidence. The n stands for |r|^2/s^2, exactly n since s^2 =
            // rss/n unless the floor applies. At lambda = 100 the -D log lambda term is -153 *
            // 4.605, about -705 inside the bracket.
            double evidence = -0.5 * (points * Math.log(TWO_PI) + logDet - FEATURES * Math.log(lambda)
                    + points - quadratic);
            // The comparison is strict and the grid ascends, so a tie keeps the smaller lambda.
            if (evidence > bestEvidence) {
                bestEvidence = evidence;
                bestLambda = lambda;
                bestTheta = candidate;
            }
        }
        // Every lambda failed to factorise, so the model stays unusable.
        if (bestTheta == null) {
            return;
        }

        double[] fitted = new double[FEATURES];
        for (int a = 0; a < FEATURES; a++) {
            /* bestTheta is already in target units: the scale entered through the Gram matrix. */
            fitted[a] = prior[a] + bestTheta[a];
        }
        for (double coefficient : fitted) {
            if (!Double.isFinite(coefficient)) {
                return;
            }
        }
        theta = fitted;
        chosenLambda = bestLambda;
        if (!prepareMaximiser()) {
            theta = null;
            return;
        }
        usable = true;
        lastFitNanos = System.nanoTime() - started;
    }

    /**
     * Lower Cholesky, {@code a = L L^T}, written into {@code lower}. Returns {@code log|a|},
     * or {@link Double#NaN} when {@code a} is not positive definite.
     */
    private static double cholesky(double[][] a, double[][] lower) {
        int n = a.length;
        double logDet = 0.0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = a[i][j];
                for (int k = 0; k < j; k++) {
                    sum -= lower[i][k] * lower[j][k];
                }
                if (i == j) {
                    // The negated test also treats a NaN pivot as not positive definite.
                    if (!(sum > 0.0)) {
                        return Double.NaN;
                    }
                    lower[i][i] = Math.sqrt(sum);
                    logDet += 2.0 * Math.log(lower[i][i]);
                } else {
                    lower[i][j] = sum / lower[j][j];
                }
            }
        }
        return logDet;
    }

    /** Solves {@code L L^T x = b} given the factor from {@link #cholesky}. */
    private static double[] choleskySolve(double[][] lower, double[] b) {
        int n = b.length;
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = b[i];
            for (int k = 0; k < i; k++) {
                sum -= lower[i][k] * y[k];
            }
            y[i] = sum / lower[i][i];
        }
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double sum = y[i];
            for (int k = i + 1; k < n; k++) {
                // Back substitution with L^T, read as lower[k][i].
                sum -= lower[k][i] * x[k];
            }
            x[i] = sum / lower[i][i];
        }
        return x;
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    /** The policy the fit is centred on. */
    private double[] defaultPolicy = {0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5};

    /** Sets the policy the residual is fitted around; ignores a null or wrongly sized policy. */
    public void setDefaultPolicy(double[] policy) {
        if (policy == null || policy.length != ACTION_DIM) {
            return;
        }
        // Copied so later changes to the caller's array do not alter the fit.
        defaultPolicy = policy.clone();
        dirty = true;
        // The next query refits, because dirty is set.
        usable = false;
    }

    /**
     * The model rewritten as f(s,a) = c(s) + sum_j lin_j(s) a_j + sum_ij H_ij a_i a_j,
     * with H projected to be negative definite.
     */
    private double[] constant = new double[1 + STATE_DIM];
    private double[] linear = new double[ACTION_DIM * (1 + STATE_DIM)];
    private double[][] quadratic = new double[ACTION_DIM][ACTION_DIM];

    /**
     * Unpacks theta, projects the action-action block onto negative definite matrices and
     * precomputes the block inverses used by {@link #greedy}.
     */
    private boolean prepareMaximiser() {
        double[][] h = new double[ACTION_DIM][ACTION_DIM];
        int quad = 1 + STATE_DIM + ACTION_DIM + STATE_DIM * ACTION_DIM;
        for (int i = 0; i < ACTION_DIM; i++) {
            for (int j = 0; j < ACTION_DIM; j++) {
                // Only theta_ij + theta_ji affects the value, because a_i a_j = a_j a_i. Averaging
                // them keeps a^T H a unchanged and makes H symmetric for the eigen decomposition.
                h[i][j] = 0.5 * (theta[quad + i * ACTION_DIM + j] + theta[quad + j * ACTION_DIM + i]);
            }
        }
        /* Clamp every eigenvalue of the symmetrised block to at most -CONCAVITY_MARGIN. */
        double[] values = new double[ACTION_DIM];
        double[][] vectors = new double[ACTION_DIM][ACTION_DIM];
        CmaesMath.eigen(h, values, vectors);
        double[][] projected = new double[ACTION_DIM][ACTION_DIM];
        for (int i = 0; i < ACTION_DIM; i++) {
            for (int j = 0; j < ACTION_DIM; j++) {
                double sum = 0.0;
                for (int k = 0; k < ACTION_DIM; k++) {
                    // This rebuilds V min(L, -margin) V^T, taking column k of vectors as the
                    // eigenvector for values[k]. Any curvature above -1e-6 is replaced, so the
                    // maximiser works on a strictly concave surface.
                    sum += vectors[i][k] * Math.min(values[k], -CONCAVITY_MARGIN) * vectors[j][k];
                }
                projected[i][j] = sum;
            }
        }
        quadratic = projected;
        // Entries 0..12 of theta are the intercept and the pure state terms.
        for (int i = 0; i < constant.length; i++) {
            constant[i] = theta[i];
        }
        for (int j = 0; j < ACTION_DIM; j++) {
            // For action j, slot 0 is its intercept and slots 1..12 its state coefficients from
            // the state-action block. For example, j = 2, i = 3 reads theta[20 + 3*7 + 2] =
            // theta[43].
            linear[j * (1 + STATE_DIM)] = theta[1 + STATE_DIM + j];
            for (int i = 0; i < STATE_DIM; i++) {
                linear[j * (1 + STATE_DIM) + 1 + i] = theta[1 + STATE_DIM + ACTION_DIM + i * ACTION_DIM + j];
            }
        }
        /* Per set of free coordinates, invert that block of H for the KKT solve. */
        for (int mask = 0; mask < (1 << ACTION_DIM); mask++) {
            int free = Integer.bitCount(mask);
            if (free == 0) {
                // With nothing free, greedy skips the solve and `a` holds only bounds.
                blockInverse[mask] = new double[0][];
                continue;
            }
            double[] blockValues = new double[free];
            double[][] blockVectors = new double[free][free];
            double[][] block = new double[free][free];
            int row = 0;
            for (int i = 0; i < ACTION_DIM; i++) {
                if ((mask & (1 << i)) == 0) {
                    continue;
                }
                int col = 0;
                for (int j = 0; j < ACTION_DIM; j++) {
                    if ((mask & (1 << j)) != 0) {
                        block[row][col++] = quadratic[i][j];
                    }
                }
                row++;
            }
            CmaesMath.eigen(block, blockValues, blockVectors);
            double[][] inverse = new double[free][free];
            for (int i = 0; i < free; i++) {
                for (int j = 0; j < free; j++) {
                    double sum = 0.0;
                    for (int k = 0; k < free; k++) {
                        sum += blockVectors[i][k] * (1.0 / blockValues[k]) * blockVectors[j][k];
                    }
                    inverse[i][j] = sum;
                }
            }
            blockInverse[mask] = inverse;
        }
        return true;
    }

    /**
     * The maximiser of the fitted surface over [0,1]^7 for one state, or {@code null} when
     * the model is unusable or no candidate satisfies the KKT conditions.
     */
    public double[] greedy(double[] state) {
        if (!isUsable()) {
            return null;
        }
        /*
         * Enumerate every assignment of each coordinate to free, 0 or 1; solve for the free
         * coordinates and keep the best candidate that passes the KKT check.
         */
        double[] b = new double[ACTION_DIM];
        for (int j = 0; j < ACTION_DIM; j++) {
            double base = linear[j * (1 + STATE_DIM)];
            for (int i = 0; i < STATE_DIM; i++) {
                base += linear[j * (1 + STATE_DIM) + 1 + i] * state[i];
            }
            b[j] = base;
        }
        double[] best = null;
        double bestValue = Double.NEGATIVE_INFINITY;
        double[] a = new double[ACTION_DIM];
        int[] digits = new int[ACTION_DIM];
        int cases = 1;
        for (int j = 0; j < ACTION_DIM; j++) {
            // 3^7 = 2,187 cases.
            cases *= 3;
        }
        for (int c = 0; c < cases; c++) {
            int rest = c;
            int mask = 0;
            for (int j = 0; j < ACTION_DIM; j++) {
                // Reads c in base 3, one digit per coordinate: 0 is free, 1 is held at 0, 2 is
                // held at 1. For example c = 5 gives a0 = 1, a1 = 0, and every other coordinate
                // free.
                digits[j] = rest % 3;
                rest /= 3;
                if (digits[j] == 0) {
                    mask |= 1 << j;
                } else {
                    // `a` is reused across cases. Every entry is rewritten each pass, bound ones
                    // here and free ones by the solve below.
                    a[j] = digits[j] == 1 ? 0.0 : 1.0;
                }
            }
            double[][] inverse = blockInverse[mask];
            if (inverse.length > 0) {
                /* Assemble the coupling vector for the free coordinates and solve into `a`. */
                double[] target = new double[inverse.length];
                int x = 0;
                for (int i = 0; i < ACTION_DIM; i++) {
                    if ((mask & (1 << i)) == 0) {
                        continue;
                    }
                    double sum = b[i];
                    for (int j = 0; j < ACTION_DIM; j++) {
                        if ((mask & (1 << j)) == 0) {
                            sum += 2.0 * quadratic[i][j] * a[j];
                        }
                    }
                    target[x++] = sum;
                }
                x = 0;
                for (int i = 0; i < ACTION_DIM; i++) {
                    if ((mask & (1 << i)) == 0) {
                        continue;
                    }
                    double sum = 0.0;
                    for (int j = 0; j < inverse.length; j++) {
                        sum += inverse[x][j] * target[j];
                    }
                    // Stationarity in the free coordinates: b_F + 2 H_FF a_F + 2 H_FB a_B = 0,
                    // giving a_F = -1/2 H_FF^-1 (b_F + 2 H_FB a_B).
                    a[i] = -0.5 * sum;
                    x++;
                }
            }
            if (!isKktPoint(mask, a, b)) {
                continue;
            }
            double value = value(state, a);
            // The projected surface is strictly concave, so a KKT point is its global maximum. In
            // exact arithmetic one case always passes; keeping the best value guards against
            // several passing within tolerance.
            if (value > bestValue) {
                bestValue = value;
                best = a.clone();
            }
        }
        return best;
    }

    /**
     * Checks the KKT conditions of maximising {@code b.x + x'Hx} over the cube: free
     * coordinates must lie inside {@code [0,1]}, and at a bound the gradient must not point
     * back into the cube.
     */
    private boolean isKktPoint(int mask, double[] a, double[] b) {
        for (int i = 0; i < ACTION_DIM; i++) {
            // The negated range test also rejects NaN. The isFinite check additionally catches
            // infinities.
            if ((mask & (1 << i)) != 0 && (a[i] < 0.0 || a[i] > 1.0 || !Double.isFinite(a[i]))) {
                return false;
            }
        }
        for (int i = 0; i < ACTION_DIM; i++) {
            if ((mask & (1 << i)) != 0) {
                continue;
            }
            double gradient = b[i];
            for (int j = 0; j < ACTION_DIM; j++) {
                gradient += 2.0 * quadratic[i][j] * a[j];
            }
            // A coordinate held at 0 fails if increasing it would raise the value. One held at 1
            // fails if decreasing it would. The 1e-9 slack absorbs rounding.
            if (a[i] <= 0.0) {
                if (gradient > 1e-9) {
                    return false;
                }
            } else if (gradient < -1e-9) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates the fitted surface, with the projected action block, at one pair. */
    private double value(double[] state, double[] a) {
        // This uses the projected H, so it can differ from theta . phi whenever the fitted block
        // had eigenvalues above -1e-6.
        double sum = constant[0];
        for (int i = 0; i < STATE_DIM; i++) {
            sum += constant[1 + i] * state[i];
        }
        for (int j = 0; j < ACTION_DIM; j++) {
            double base = linear[j * (1 + STATE_DIM)];
            for (int i = 0; i < STATE_DIM; i++) {
                base += linear[j * (1 + STATE_DIM) + 1 + i] * state[i];
            }
            sum += base * a[j];
        }
        for (int i = 0; i < ACTION_DIM; i++) {
            for (int j = 0; j < ACTION_DIM; j++) {
                sum += quadratic[i][j] * a[i] * a[j];
            }
        }
        return sum;
    }
}
