/*
 * Keeps records pairing a parameter vector with a state-style vector and a score, and blends them
 * into parameter suggestions for a given style. add appends a record and, once past CAPACITY,
 * prunes by sampling to drop a low-scoring record from a crowded region of style space. retrieve
 * weights every well-formed record by style closeness and by score, then returns the normalised
 * mean. toJson and load round-trip the list through Gson arrays keyed p, s and v, and load applies
 * the same capacity pruning.
 */
package peldedor.memory;

import peldedor.agent.Params;
import peldedor.agent.StateStyle;
import peldedor.util.JsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Bounded library of past (parameter vector, state style, score) records. */
public final class HistoryLibrary {

    public static final int CAPACITY = 8192;
    /**
     * Upper bound on how many candidate and neighbour indices one pruning pass draws.
     */
    public static final int PRUNE_SAMPLE = 300;
    public static final double STATE_KERNEL_BANDWIDTH = 0.6;
    /**
     * With clamp 50 and temperature 5, scoreWeight stays between exp(-10) and exp(10), roughly
     * 4.5e-5 to 22026. This caps how far one score can outweigh another at about 4.85e8.
     */
    public static final double SCORE_CLAMP = 50.0;
    public static final double SCORE_TEMPERATURE = 5.0;
    /**
     * Contributions at or below this weight are skipped, as are non-finite ones.
     */
    private static final double MIN_WEIGHT = 1e-12;

    /** One parameter/style/score record. */
    public static final class Record {
        public final double[] params;
        public final double[] style;
        public final double score;

        /**
         * Keeps the passed arrays as given; the constructor does not copy them.
         */
        public Record(double[] params, double[] style, double score) {
            this.params = params;
            this.style = style;
            this.score = score;
        }
    }

    private final List<Record> records = new ArrayList<>();
    private final Random random = new Random();

    public int size() {
        return records.size();
    }

    /**
     * Returns the backing list itself, so additions through it are not subject to the capacity
     * pruning in add.
     */
    public List<Record> records() {
        return records;
    }

    public void clear() {
        records.clear();
    }

    public void add(Record record) {
        records.add(record);
        // After a single add the list exceeds CAPACITY by at most one, so this normally prunes
        // once.
        while (records.size() > CAPACITY) {
            pruneOnce();
        }
    }

    // Removes the lowest-scoring record among the most crowded sampled candidates.
    private void pruneOnce() {
        int size = records.size();
        if (size <= 1) {
            return;
        }
        // Candidates and neighbours are drawn independently with replacement, so indices can
        // repeat within and across the two arrays.
        int sampleSize = Math.min(PRUNE_SAMPLE, size);
        int[] candidates = sample(sampleSize);
        int[] neighbours = sample(sampleSize);
        double[] nearest = new double[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
            double[] style = records.get(candidates[i]).style;
            double best = Double.MAX_VALUE;
            for (int j = 0; j < neighbours.length; j++) {
                // Skips pairing a record with itself. If every neighbour draw equals the
                // candidate, nearest stays at MAX_VALUE and that candidate sorts last.
                if (candidates[i] == neighbours[j]) {
                    continue;
                }
                double d = StateStyle.squaredDistance(style, records.get(neighbours[j]).style);
                if (d < best) {
                    best = d;
                }
            }
            nearest[i] = best;
        }
        Integer[] order = new Integer[candidates.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Ascending nearest-neighbour distance puts the most crowded candidates first.
        Arrays.sort(order, (a, b) -> Double.compare(nearest[a], nearest[b]));
        // The crowded group is the top 20% of candidates, rounded and at least 1: 300 candidates
        // give 60, and 3 give round(0.6) = 1.
        int crowded = Math.max(1, (int) Math.round(candidates.length * 0.2));
        int victim = -1;
        double worstScore = Double.MAX_VALUE;
        for (int k = 0; k < crowded && k < order.length; k++) {
            int recordIndex = candidates[order[k]];
            if (recordIndex < 0 || recordIndex >= records.size()) {
                continue;
            }
            double score = records.get(recordIndex).score;
            // The lowest score in the crowded group is removed; strict comparison keeps the first
            // such record on ties.
            if (score < worstScore) {
                worstScore = score;
                victim = recordIndex;
            }
        }
        if (victim >= 0 && victim < records.size()) {
            records.remove(victim);
        }
    }

    private int[] sample(int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = random.nextInt(records.size());
        }
        return out;
    }

    /** Returns the state- and score-weighted mean of stored params, or a copy of {@code fallback} if no record contributes. */
    public double[] retrieve(double[] style, double[] fallback) {
        // Each weight is exp(-d / 0.72) multiplied by exp(clampedScore / 5). For example, a
        // squared distance of 0.72 with a score of 5 gives e^-1 times e^1, which equals 1.
        double[] accumulated = new double[Params.DIM];
        double totalWeight = 0.0;
        // Gaussian kernel denominator 2 * bandwidth^2
        double kernelDenominator = 2.0 * STATE_KERNEL_BANDWIDTH * STATE_KERNEL_BANDWIDTH;
        for (Record record : records) {
            // Records with missing or wrong-length vectors are skipped silently. The caller's
            // style is not length-checked here.
            if (record.style == null || record.style.length != StateStyle.DIM
                    || record.params == null || record.params.length != Params.DIM) {
                continue;
            }
            double stateDistance = StateStyle.squaredDistance(record.style, style);
            double stateWeight = Math.exp(-stateDistance / kernelDenominator);
            double clampedScore = Math.max(-SCORE_CLAMP, Math.min(SCORE_CLAMP, record.score));
            double scoreWeight = Math.exp(clampedScore / SCORE_TEMPERATURE);
            double weight = stateWeight * scoreWeight;
            if (weight > MIN_WEIGHT && Double.isFinite(weight)) {
                for (int j = 0; j < Params.DIM; j++) {
                    accumulated[j] += weight * record.params[j];
                }
                totalWeight += weight;
            }
        }
        if (totalWeight > 0.0 && Double.isFinite(totalWeight)) {
            // Dividing by the weight total yields a weighted mean, which is then clamped per
            // dimension by Params.clampAll.
            for (int j = 0; j < Params.DIM; j++) {
                accumulated[j] /= totalWeight;
            }
            Params.clampAll(accumulated);
            return accumulated;
        }
        // Used when no record passes the weight checks, including an empty library; a fresh copy
        // keeps callers from mutating the fallback through the result.
        return fallback.clone();
    }

    public JsonArray toJson() {
        JsonArray array = new JsonArray(records.size());
        for (Record record : records) {
            JsonObject json = new JsonObject();
            json.add("p", JsonUtil.toArray(record.params));
            json.add("s", JsonUtil.toArray(record.style));
            // The score is passed through JsonUtil.clean before being stored under v.
            json.addProperty("v", JsonUtil.clean(record.score));
            array.add(json);
        }
        return array;
    }

    public void load(JsonElement element) {
        // Non-array input leaves the current records untouched, while an array replaces them even
        // if every entry is skipped.
        if (element == null || !element.isJsonArray()) {
            return;
        }
        records.clear();
        for (JsonElement entry : element.getAsJsonArray()) {
            // Entries that are not objects, have wrong-length vectors, or throw while parsing are
            // dropped. A missing v passes 0.0 as the default to JsonUtil.getDouble.
            try {
                if (!entry.isJsonObject()) {
                    continue;
                }
                JsonObject json = entry.getAsJsonObject();
                double[] params = JsonUtil.toDoubleArray(json.get("p"));
                double[] style = JsonUtil.toDoubleArray(json.get("s"));
                if (params == null || params.length != Params.DIM
                        || style == null || style.length != StateStyle.DIM) {
                    continue;
                }
                records.add(new Record(params, style, JsonUtil.getDouble(json.get("v"), 0.0)));
            } catch (Throwable ignored) {
            }
        }
        // Saved data larger than CAPACITY is pruned down after loading, by the same rule as add.
        while (records.size() > CAPACITY) {
            pruneOnce();
        }
    }
}
