package peldedor.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/** Conversions between the agent's number arrays and JSON, tolerant of malformed saves. */
public final class JsonUtil {

    private JsonUtil() {
    }

    /** JSON has no NaN or infinity: a non-finite value is stored as 0.0. */
    public static double clean(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    public static JsonArray toArray(double[] values) {
        JsonArray array = new JsonArray(values.length);
        for (double value : values) {
            array.add(clean(value));
        }
        return array;
    }

    public static JsonArray toArray(double[][] rows) {
        JsonArray array = new JsonArray(rows.length);
        for (double[] row : rows) {
            array.add(toArray(row));
        }
        return array;
    }

    /** The element's number, or {@code fallback} when it is missing, not a number or not finite. */
    public static double getDouble(JsonElement element, double fallback) {
        if (!isNumber(element)) {
            return fallback;
        }
        double value = element.getAsDouble();
        return Double.isFinite(value) ? value : fallback;
    }

    public static int getInt(JsonElement element, int fallback) {
        double value = getDouble(element, Double.NaN);
        return Double.isNaN(value) ? fallback : element.getAsInt();
    }

    public static long getLong(JsonElement element, long fallback) {
        double value = getDouble(element, Double.NaN);
        return Double.isNaN(value) ? fallback : element.getAsLong();
    }

    /** The numbers of a JSON array, or {@code null} unless the element is an array of numbers. */
    public static double[] toDoubleArray(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            if (!isNumber(array.get(i))) {
                return null;
            }
            values[i] = array.get(i).getAsDouble();
        }
        return values;
    }

    /** The rows of a JSON array, or {@code null} unless it is an array; a malformed row is {@code null}. */
    public static double[][] toDoubleMatrix(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        double[][] rows = new double[array.size()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = toDoubleArray(array.get(i));
        }
        return rows;
    }

    private static boolean isNumber(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
    }
}
