/*
 * Exercises one CmaesStrategy update, a JSON save and load round trip, and the loading of a
 * malformed save.
 */
package peldedor.cma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CmaesStrategyTest {

    /** Candidate k is neutral but for a first key of k/8, and scores k: the best lie high. */
    private static CmaesStrategy scoredGeneration() {
        CmaesStrategy strategy = new CmaesStrategy();
        for (int k = 0; k < CmaesStrategy.LAMBDA; k++) {
            Arrays.fill(strategy.candidates()[k], 0.5);
            strategy.candidates()[k][0] = k / 8.0;
            strategy.candidateScores()[k] = k;
        }
        return strategy;
    }

    @Test
    void updateMovesTheMeanTowardTheBestCandidates() {
        CmaesStrategy strategy = scoredGeneration();
        strategy.updateGeneration();
        assertEquals(1, strategy.generation());
        // The highest scores go to the candidates with the largest first entries, so a mean pulled
        // toward the best exceeds 0.75. Every other entry is 0.5 in all candidates and stays 0.5.
        assertTrue(strategy.mean()[0] > 0.75, "mean " + strategy.mean()[0]);
        assertEquals(0.5, strategy.mean()[1], 1e-12);

        // Freshly sampled candidates must all lie within [0,1].
        strategy.sampleNextGeneration();
        for (double[] candidate : strategy.candidates()) {
            for (double p : candidate) {
                assertTrue(p >= 0.0 && p <= 1.0);
            }
        }
    }

    @Test
    void saveThenLoadRestoresTheState() {
        CmaesStrategy saved = scoredGeneration();
        saved.updateGeneration();
        // Progress within the generation is set to non-default values so the round trip also
        // covers those fields, not just the distribution.
        saved.setCurrentCandidateIndex(4);
        saved.setCurrentRound(1);
        saved.setRoundScoreSum(3.5);

        CmaesStrategy loaded = new CmaesStrategy();
        loaded.load(saved.toJson());
        // Comparing the two JSON trees checks every saved field at once.
        assertEquals(saved.toJson(), loaded.toJson());
    }

    @Test
    void malformedSaveKeepsWhatIsValidAndSamplesAFreshGeneration() {
        // The generation is kept, and the non-numeric sigma falls back to INITIAL_SIGMA. The
        // mean's 2.0 is bounded to 1.0. The 2 by 2 covariance and the short candidate are replaced
        // by a DIM-sized covariance and LAMBDA candidates, and the index is reset to 0.
        JsonObject json = JsonParser.parseString("{\"generation\": 3, \"sigma\": \"high\","
                + " \"mean\": [0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 2.0],"
                + " \"covariance\": [[1, 0], [0, 1]], \"candidates\": [[0.1, 0.2]],"
                + " \"currentCandidateIndex\": 5}").getAsJsonObject();
        CmaesStrategy strategy = new CmaesStrategy();
        strategy.load(json);

        assertEquals(3, strategy.generation());
        assertEquals(CmaesStrategy.INITIAL_SIGMA, strategy.sigma());
        assertArrayEquals(new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 1.0}, strategy.mean());
        assertEquals(0, strategy.currentCandidateIndex());
        assertEquals(CmaesStrategy.LAMBDA, strategy.candidates().length);
        assertEquals(CmaesStrategy.DIM, strategy.toJson().get("covariance").getAsJsonArray().size());
    }
}
