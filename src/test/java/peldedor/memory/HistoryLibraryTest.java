package peldedor.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import peldedor.agent.StateStyle;

class HistoryLibraryTest {

    private static double[] filled(int length, double value) {
        double[] values = new double[length];
        Arrays.fill(values, value);
        return values;
    }

    @Test
    void retrieveFavoursNearStylesAndHighScores() {
        double[] fallback = filled(7, 0.5);
        HistoryLibrary library = new HistoryLibrary();
        // An empty library returns the fallback values, but as a new array rather than the same
        // one.
        double[] empty = library.retrieve(filled(11, 0.0), fallback);
        assertArrayEquals(fallback, empty);
        assertNotSame(fallback, empty);

        library.add(new HistoryLibrary.Record(filled(7, 0.1), filled(11, 0.0), 0.0));
        library.add(new HistoryLibrary.Record(filled(7, 0.9), filled(11, 1.0), 0.0));
        // With equal scores, the record whose style matches the query must dominate, so the result
        // stays near 0.1.
        assertTrue(library.retrieve(filled(11, 0.0), fallback)[0] < 0.11);

        library.clear();
        library.add(new HistoryLibrary.Record(filled(7, 0.1), filled(11, 0.5), 0.0));
        library.add(new HistoryLibrary.Record(filled(7, 0.9), filled(11, 0.5), 10.0));
        // With equal styles, the higher score must dominate, so the result stays near 0.9.
        assertTrue(library.retrieve(filled(11, 0.5), fallback)[0] > 0.8);
    }

    @Test
    void addingPastCapacityPrunesBackToIt() {
        HistoryLibrary library = new HistoryLibrary();
        for (int i = 0; i < HistoryLibrary.CAPACITY + 5; i++) {
            // Styles cycle through 100 values and scores rise with i; five records past CAPACITY
            // must prune back to exactly CAPACITY.
            library.add(new HistoryLibrary.Record(filled(7, 0.5), filled(11, (i % 100) / 100.0), i));
        }
        assertEquals(HistoryLibrary.CAPACITY, library.size());
    }

    @Test
    void loadSkipsMalformedRecords() {
        HistoryLibrary saved = new HistoryLibrary();
        saved.add(new HistoryLibrary.Record(filled(7, 0.3), StateStyle.DEFAULT_STYLE.clone(), 2.0));
        String good = saved.toJson().get(0).toString();
        HistoryLibrary loaded = new HistoryLibrary();
        // After the good record come a bare number, arrays of the wrong length and a non-numeric
        // parameter, so only the first record loads.
        loaded.load(JsonParser.parseString("[" + good + ", 5, {\"p\": [1, 2], \"s\": [1]},"
                + " {\"p\": [0, 0, 0, 0, 0, 0, \"x\"], \"s\": " + saved.toJson().get(0).getAsJsonObject().get("s") + "}]"));
        assertEquals(1, loaded.size());
        assertEquals(2.0, loaded.records().get(0).score);
        assertArrayEquals(filled(7, 0.3), loaded.records().get(0).params);
    }
}
