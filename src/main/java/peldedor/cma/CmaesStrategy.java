/*
 * Runs a CMA-ES search over a 7-value parameter vector, holding the distribution (mean, step size
 * sigma, covariance and the two evolution paths) together with one generation of sampled
 * candidates and their scores. The constructor samples a first generation. Callers then evaluate
 * activeCandidate, write its score into the array returned by candidateScores and advance the
 * index. Once all candidates are scored they call updateGeneration followed by
 * sampleNextGeneration, since updateGeneration does not resample by itself. toJson and load save
 * and restore the whole state, including the evaluation cursors, so a search can resume
 * mid-generation.
 */
package peldedor.cma;

import peldedor.agent.Params;
import peldedor.util.JsonUtil;

import com.google.gson.JsonObject;

/**
 * CMA-ES with rank-one and rank-mu updates over a {@value #DIM}-dimensional
 * {@linkplain Params decision vector}.
 *
 * <p>Standard defaults: lambda = 4 + floor(3 ln n) = {@value #LAMBDA} candidates,
 * mu = floor(lambda/2), log weights, C_sigma, D_sigma, c_c, c_1 and c_mu derived
 * from the effective selection mass mu_eff.
 */
public final class CmaesStrategy {
    /**
     * With 7 dimensions, lambda = 4 + floor(3 ln 7 = 5.84) = 9 candidates and mu = 9 / 2 = 4
     * parents.
     */
    public static final int DIM = 7;
    /** Population size lambda. */
    public static final int LAMBDA = 4 + (int) Math.floor(3.0 * Math.log(DIM));
    /** Number of selected parents mu. */
    public static final int MU = LAMBDA / 2;

    public static final double INITIAL_SIGMA = 1.0;
    /**
     * This floor is applied in updateGeneration whenever the new sigma falls below it or is not
     * finite.
     */
    public static final double MIN_SIGMA = 1e-3;

    // ---- Hansen defaults, all derived from mu_eff -----------------------------
    public static final double[] WEIGHTS = new double[MU];
    /**
     * mu_eff = 1 / sum of w squared; with weights of about 0.494, 0.281, 0.157 and 0.068 this
     * comes to about 2.84.
     */
    public static final double EFFECTIVE_SELECTION_MASS;
    /**
     * Fixed at 1 because the static block normalises the weights to sum to 1.
     */
    public static final double WEIGHT_SUM;
    /**
     * With mu_eff near 2.84 the constants come out as c_sigma ≈ 0.326, c_c ≈ 0.373, c_1 ≈ 0.0279,
     * c_mu ≈ 0.0284 and chi_n ≈ 2.554.
     */
    public static final double C_SIGMA;
    public static final double D_SIGMA;
    public static final double C_C;
    public static final double C_1;
    public static final double C_MU;
    public static final double CHI_N;

    static {
        // Weights: w_i prop. to ln((lambda+1)/2) - ln i, normalised to sum 1.
        double sum = 0.0;
        for (int i = 0; i < MU; i++) {
            // Every weight is positive, because i + 1 ≤ 4 < (9 + 1) / 2 = 5, and the weights
            // shrink with rank: ln 5 ≈ 1.609, then 0.916, 0.511, 0.223 before normalising.
            WEIGHTS[i] = Math.log((LAMBDA + 1.0) / 2.0) - Math.log(i + 1);
            sum += WEIGHTS[i];
        }
        for (int i = 0; i < MU; i++) {
            WEIGHTS[i] /= sum;
        }
        WEIGHT_SUM = 1.0;

        double sumSq = 0.0;
        for (int i = 0; i < MU; i++) {
            sumSq += WEIGHTS[i] * WEIGHTS[i];
        }
        EFFECTIVE_SELECTION_MASS = 1.0 / sumSq;

        C_SIGMA = (EFFECTIVE_SELECTION_MASS + 2.0)
                / (DIM + EFFECTIVE_SELECTION_MASS + 5.0);
        // Here sqrt((2.84 - 1) / 8) ≈ 0.48, so the inner term is negative and max clamps it to 0,
        // leaving a damping of 1 + c_sigma ≈ 1.326.
        D_SIGMA = 1.0
                + 2.0 * Math.max(0.0, Math.sqrt((EFFECTIVE_SELECTION_MASS - 1.0)
                / (DIM + 1.0)) - 1.0)
                + C_SIGMA;
        C_C = (4.0 + EFFECTIVE_SELECTION_MASS / DIM)
                / (DIM + 4.0 + 2.0 * EFFECTIVE_SELECTION_MASS / DIM);
        C_1 = 2.0 / ((DIM + 1.3) * (DIM + 1.3) + EFFECTIVE_SELECTION_MASS);
        // The min keeps c_1 + c_mu ≤ 1, so the covariance decay factor in updateGeneration cannot
        // go negative.
        C_MU = Math.min(1.0 - C_1,
                2.0 * (EFFECTIVE_SELECTION_MASS - 2.0
                        + 1.0 / EFFECTIVE_SELECTION_MASS)
                / ((DIM + 2.0) * (DIM + 2.0) + EFFECTIVE_SELECTION_MASS));
        // Series approximation of the expected length of a standard normal vector in DIM
        // dimensions: sqrt 7 × 0.9653 ≈ 2.554.
        CHI_N = Math.sqrt(DIM)
                * (1.0 - 1.0 / (4.0 * DIM) + 1.0 / (21.0 * DIM * DIM));
    }

    // ---- live distribution state ---------------------------------------------
    private double[] mean = Params.defaults();
    private double sigma = INITIAL_SIGMA;
    private double[][] covariance = CmaesMath.identity(DIM);
    /**
     * It accumulates mean shifts whitened by the inverse square root of the covariance, and its
     * length compared with CHI_N drives the sigma update.
     */
    private double[] pathSigma = new double[DIM];      // p_sigma
    private double[] pathCovariance = new double[DIM]; // p_c
    /**
     * Counts completed updates; the hSigma test uses it to correct the bias of a young path.
     */
    private long generation;

    // ---- current generation's candidates -------------------------------------
    private double[][] candidates = new double[LAMBDA][DIM];
    /**
     * candidateScores() hands out this array itself, so a caller's writes are the scores that
     * updateGeneration ranks.
     */
    private double[] candidateScores = new double[LAMBDA];
    /**
     * Both the setter and activeCandidate clamp the index to 0..8, so an out-of-range value picks
     * the nearest candidate.
     */
    private int currentCandidateIndex;

    /** Rounds completed for the currently active candidate. */
    private int currentRound;
    /** Score accumulated over the active candidate's completed rounds. */
    private double roundScoreSum;

    /**
     * Sampling here means candidates hold real draws, and not zeros, before the first evaluation.
     */
    public CmaesStrategy() {
        sampleNextGeneration();
    }

    public double[] mean() {
        return mean;
    }

    public double sigma() {
        return sigma;
    }

    public long generation() {
        return generation;
    }

    public double[][] candidates() {
        return candidates;
    }

    public double[] candidateScores() {
        return candidateScores;
    }

    public int currentCandidateIndex() {
        return currentCandidateIndex;
    }

    public int currentRound() {
        return currentRound;
    }

    public double roundScoreSum() {
        return roundScoreSum;
    }

    /**
     * No range check happens here, though load limits the restored value to 0 or 1.
     */
    public void setCurrentRound(int round) {
        this.currentRound = round;
    }

    public void setRoundScoreSum(double value) {
        this.roundScoreSum = value;
    }

    public void setCurrentCandidateIndex(int index) {
        // For example, 9 becomes 8 and -1 becomes 0.
        this.currentCandidateIndex = Math.max(0, Math.min(LAMBDA - 1, index));
    }

    /** The candidate currently being evaluated. */
    public double[] activeCandidate() {
        return candidates[Math.max(0, Math.min(LAMBDA - 1, currentCandidateIndex))];
    }

    /**
     * Draws a fresh generation: lambda candidates from the current distribution and
     * resets the candidate / round cursors.
     */
    public void sampleNextGeneration() {
        // Each candidate is drawn independently, and its score is reset to 0 so stale scores from
        // the previous generation cannot be ranked.
        for (int k = 0; k < LAMBDA; k++) {
            double[] z = new double[DIM];
            for (int j = 0; j < DIM; j++) {
                z[j] = CmaesMath.standardNormal();
            }
            // x = clamp(mean + sigma * B D z).
            double[] shaped = CmaesMath.squareRootApply(covariance, z);
            for (int j = 0; j < DIM; j++) {
                // Each coordinate is clamped by index to its Params range, so candidates can sit
                // on a bound; the rank-mu step later uses these clamped values.
                candidates[k][j] = Params.clamp(j, mean[j] + sigma * shaped[j]);
            }
            candidateScores[k] = 0.0;
        }
        currentCandidateIndex = 0;
        currentRound = 0;
        roundScoreSum = 0.0;
    }

    /**
     * Recombines the best {@link #MU} of the {@link #LAMBDA} candidates into the
     * next mean and runs the sigma / covariance update. Call only after all
     * candidates have been scored.
     */
    public void updateGeneration() {
        // Rank candidates best-first.
        int[] order = new int[LAMBDA];
        for (int i = 0; i < LAMBDA; i++) {
            order[i] = i;
        }
        // Insertion sort of the 9 indices by descending score. The strict comparison never moves
        // an equal score forward, so ties keep the lower index first.
        for (int i = 1; i < LAMBDA; i++) { // insertion sort, descending score
            int key = order[i];
            int j = i - 1;
            while (j >= 0 && candidateScores[order[j]] < candidateScores[key]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = key;
        }

        double[] oldMean = mean.clone();
        double[] newMean = new double[DIM];
        // Weighted recombination of the top 4; because the weights sum to 1, the new mean is a
        // convex combination of the elites.
        for (int k = 0; k < MU; k++) {
            double[] elite = candidates[order[k]];
            for (int j = 0; j < DIM; j++) {
                newMean[j] += WEIGHTS[k] * elite[j];
            }
        }
        // The old sigma is kept because sigma is overwritten before the rank-mu step, which must
        // divide by the sigma the candidates were drawn with.
        double oldSigma = sigma;

        // Mean shift (new mean - old mean).
        double[] meanShift = new double[DIM];
        for (int j = 0; j < DIM; j++) {
            meanShift[j] = newMean[j] - oldMean[j];
        }

        // Evolution-path coefficients (using current C before C update).
        double[] normalisedShift = CmaesMath.inverseSquareRootApply(
                covariance, meanShift);
        double pathFactor = Math.sqrt(C_SIGMA * (2.0 - C_SIGMA)
                * EFFECTIVE_SELECTION_MASS) / oldSigma;
        for (int j = 0; j < DIM; j++) {
            pathSigma[j] = (1.0 - C_SIGMA) * pathSigma[j]
                    + pathFactor * normalisedShift[j];
        }
        double pathSigmaNorm = CmaesMath.norm(pathSigma);
        // The division binds before the comparison: hSigma is 1 when the bias-corrected path
        // length is below 1.65 × chi_n ≈ 4.21. At generation 0 the divisor is sqrt(1 - 0.674²) ≈
        // 0.739, so the raw norm must stay under about 3.11.
        double hSigma = pathSigmaNorm
                / Math.sqrt(1.0 - Math.pow(1.0 - C_SIGMA,
                        2.0 * (generation + 1.0))) < (1.4 + 2.0 / (DIM + 1.0))
                * CHI_N ? 1.0 : 0.0;

        // When hSigma is 0 the mean shift adds nothing, and p_c only decays, which stops the
        // rank-one update from chasing a fast step-size change.
        double covarianceFactor = hSigma * Math.sqrt(C_C * (2.0 - C_C)
                * EFFECTIVE_SELECTION_MASS) / oldSigma;
        for (int j = 0; j < DIM; j++) {
            pathCovariance[j] = (1.0 - C_C) * pathCovariance[j]
                    + covarianceFactor * meanShift[j];
        }

        // Step-size update.
        double newSigma = oldSigma * Math.exp(C_SIGMA / D_SIGMA
                * (pathSigmaNorm / CHI_N - 1.0));
        if (!Double.isFinite(newSigma) || newSigma < MIN_SIGMA) {
            newSigma = MIN_SIGMA;
        }
        sigma = newSigma;

        // About 1 - 0.0279 - 0.0284 ≈ 0.944 when hSigma is 1; when hSigma is 0 it grows by c_1 ×
        // c_c × (2 - c_c) ≈ 0.017, to about 0.961.
        double decay = 1.0 - C_1 - C_MU * WEIGHT_SUM
                + (1.0 - hSigma) * C_1 * C_C * (2.0 - C_C);
        double[][] newCovariance = new double[DIM][DIM];
        for (int i = 0; i < DIM; i++) {
            for (int j = 0; j < DIM; j++) {
                newCovariance[i][j] = decay * covariance[i][j]
                        + C_1 * pathCovariance[i] * pathCovariance[j];
            }
        }
        // Rank-mu term, scaled by each elite's standardised step y_i.
        for (int k = 0; k < MU; k++) {
            double[] elite = candidates[order[k]];
            double[] y = new double[DIM];
            for (int j = 0; j < DIM; j++) {
                // y uses the old mean and old sigma because those are what the candidates were
                // sampled from.
                y[j] = (elite[j] - oldMean[j]) / oldSigma;
            }
            double rank = C_MU * WEIGHTS[k];
            for (int i = 0; i < DIM; i++) {
                for (int j = 0; j < DIM; j++) {
                    newCovariance[i][j] += rank * y[i] * y[j];
                }
            }
        }
        // Re-symmetrise against floating-point drift.
        for (int i = 0; i < DIM; i++) {
            for (int j = i + 1; j < DIM; j++) {
                double symmetric = 0.5 * (newCovariance[i][j]
                        + newCovariance[j][i]);
                newCovariance[i][j] = symmetric;
                newCovariance[j][i] = symmetric;
            }
        }

        // The path updates above used the unclamped new mean, and clamping applies only to the
        // stored mean.
        mean = newMean;
        covariance = newCovariance;
        generation++;
        for (int i = 0; i < DIM; i++) {
            mean[i] = Params.clamp(i, mean[i]);
        }
    }

    // ---- persistence ----------------------------------------------------------

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("generation", generation);
        json.addProperty("sigma", JsonUtil.clean(sigma));
        json.add("mean", JsonUtil.toArray(mean));
        json.add("covariance", JsonUtil.toArray(covariance));
        json.add("pathSigma", JsonUtil.toArray(pathSigma));
        json.add("pathCovariance", JsonUtil.toArray(pathCovariance));
        json.add("candidates", JsonUtil.toArray(candidates));
        json.add("candidateScores", JsonUtil.toArray(candidateScores));
        json.addProperty("currentCandidateIndex", currentCandidateIndex);
        json.addProperty("currentRound", currentRound);
        json.addProperty("roundScoreSum", JsonUtil.clean(roundScoreSum));
        return json;
    }

    /**
     * Restores state from a saved object. Fields that are missing or malformed are
     * left unchanged, so an old or truncated save never kills a load; without
     * valid candidates a fresh generation is sampled.
     */
    public void load(JsonObject json) {
        if (json == null) {
            return;
        }
        double[] loadedMean = JsonUtil.toDoubleArray(json.get("mean"));
        // A mean of the wrong length is ignored; valid values are copied into the existing array
        // and clamped per coordinate.
        if (loadedMean != null && loadedMean.length == DIM) {
            for (int i = 0; i < DIM; i++) {
                mean[i] = Params.clamp(i, loadedMean[i]);
            }
        }

        double loadedSigma = JsonUtil.getDouble(json.get("sigma"), INITIAL_SIGMA);
        if (loadedSigma > 0.0 && Double.isFinite(loadedSigma)) {
            sigma = loadedSigma;
        }

        double[][] loadedCovariance = JsonUtil.toDoubleMatrix(json.get("covariance"));
        // The covariance is checked only for shape, not for finite values, and is then used as
        // loaded.
        if (isMatrix(loadedCovariance, DIM, DIM)) {
            covariance = loadedCovariance;
        }

        double[] loadedPathSigma = JsonUtil.toDoubleArray(json.get("pathSigma"));
        if (allFinite(loadedPathSigma, DIM)) {
            pathSigma = loadedPathSigma;
        }
        double[] loadedPathCovariance =
                JsonUtil.toDoubleArray(json.get("pathCovariance"));
        if (allFinite(loadedPathCovariance, DIM)) {
            pathCovariance = loadedPathCovariance;
        }

        long loadedGeneration = JsonUtil.getLong(json.get("generation"), 0L);
        // A negative saved generation is raised to 0.
        generation = Math.max(0L, loadedGeneration);

        double[][] loadedCandidates =
                JsonUtil.toDoubleMatrix(json.get("candidates"));
        // Candidate validity also decides whether the scores and cursors are restored, because
        // they only make sense for these candidates.
        boolean candidatesValid = isMatrix(loadedCandidates, LAMBDA, DIM);
        if (candidatesValid) {
            for (int k = 0; k < LAMBDA; k++) {
                for (int j = 0; j < DIM; j++) {
                    candidates[k][j] = Params.clamp(j, loadedCandidates[k][j]);
                }
            }
        }

        double[] loadedScores =
                JsonUtil.toDoubleArray(json.get("candidateScores"));
        if (candidatesValid && allFinite(loadedScores, LAMBDA)) {
            candidateScores = loadedScores;
        }

        int loadedIndex =
                JsonUtil.getInt(json.get("currentCandidateIndex"), -1);
        // If the candidates are invalid or the index is out of range, a new generation is drawn
        // from the restored distribution, which discards any loaded candidates and scores and
        // resets the cursors.
        if (!candidatesValid || loadedIndex < 0 || loadedIndex >= LAMBDA) {
            sampleNextGeneration();
        } else {
            currentCandidateIndex = loadedIndex;
            // The restored round is limited to 0 or 1.
            currentRound = Math.max(0, Math.min(1,
                    JsonUtil.getInt(json.get("currentRound"), 0)));
            roundScoreSum = JsonUtil.getDouble(json.get("roundScoreSum"), 0.0);
        }
    }

    /**
     * Returns false for null, for the wrong number of rows, or for any null or wrong-length row.
     */
    private static boolean isMatrix(double[][] matrix, int rows, int columns) {
        if (matrix == null || matrix.length != rows) {
            return false;
        }
        for (double[] row : matrix) {
            if (row == null || row.length != columns) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for null, for the wrong length, or for any NaN or infinite entry.
     */
    private static boolean allFinite(double[] values, int length) {
        if (values == null || values.length != length) {
            return false;
        }
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }
}
