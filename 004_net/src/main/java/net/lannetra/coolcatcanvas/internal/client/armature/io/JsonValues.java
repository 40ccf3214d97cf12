/*
 * Lenient readers that turn Gson values into floats, strings, booleans, vectors and Molang
 * expressions, substituting a fallback for missing or malformed input instead of throwing.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

final class JsonValues {
    private JsonValues() {
    }

    /**
     * Numbers pass through and booleans become 1 or 0. Strings are trimmed and parsed, so " 2.5 "
     * gives 2.5 and "abc" gives the fallback; arrays and objects also give the fallback.
     */
    static float number(@Nullable JsonElement element, float fallback) {
        if (element == null || element.isJsonNull()) return fallback;
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isNumber()) return element.getAsFloat();
            if (element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean() ? 1 : 0;
            try {
                return Float.parseFloat(element.getAsString().trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    static float number(JsonObject object, String key, float fallback) {
        return number(object.get(key), fallback);
    }

    /**
     * Any primitive is returned as text, so 5 reads as "5".
     */
    static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * Non-boolean primitives go through Gson's string parsing, so "true" reads as true and 1 reads
     * as false.
     */
    static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    /**
     * A non-array is one number copied to all three axes, e.g. 2 gives (2,2,2). Short arrays are
     * padded, so [1,2] with fallback 0 gives (1,2,0).
     */
    static Vector3f vec(@Nullable JsonElement element, float fallback) {
        if (element == null || !element.isJsonArray()) {
            float single = number(element, fallback);
            return new Vector3f(single);
        }
        JsonArray array = element.getAsJsonArray();
        return new Vector3f(
                array.size() > 0 ? number(array.get(0), fallback) : fallback,
                array.size() > 1 ? number(array.get(1), fallback) : fallback,
                array.size() > 2 ? number(array.get(2), fallback) : fallback
        );
    }

    /**
     * Returns null for anything but an array, so callers can tell absence from zeros.
     */
    static float @Nullable [] floats3(@Nullable JsonElement element) {
        if (element == null || !element.isJsonArray()) return null;
        Vector3f v = vec(element, 0);
        return new float[]{v.x, v.y, v.z};
    }

    /**
     * A parse failure is logged with where and replaced by the constant fallback, so one bad
     * expression does not stop loading.
     */
    static MolangExpr expr(@Nullable JsonElement element, float fallback, String where) {
        if (element == null || element.isJsonNull())
            return MolangExpr.constant(fallback);
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber())
            return MolangExpr.constant(element.getAsDouble());
        String source = element.getAsString();
        if (source.isBlank())
            return MolangExpr.constant(fallback);
        try {
            return MolangExpr.parse(source);
        } catch (IllegalArgumentException e) {
            CoolCatCanvas.LOGGER.warn("Couldn't read Molang in {}: {}", where, e.getMessage());
            return MolangExpr.constant(fallback);
        }
    }

    /**
     * Returns null for a missing key, JSON null or a blank string; anything else is parsed with
     * fallback 0.
     */
    @Nullable
    static MolangExpr optionalExpr(JsonObject object, String key, String where) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull())
            return null;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().isBlank())
            return null;
        return expr(element, 0, where);
    }

    /**
     * A non-array puts one shared expression in all three slots. An array is padded with the
     * constant fallback and items past the third are ignored, e.g. ["1","2"] with fallback 1 gives
     * 1, 2, 1.
     */
    static MolangExpr[] exprs(@Nullable JsonElement element, float fallback, String where) {
        if (element == null || !element.isJsonArray()) {
            MolangExpr single = expr(element, fallback, where);
            return new MolangExpr[]{single, single, single};
        }
        JsonArray array = element.getAsJsonArray();
        MolangExpr[] out = new MolangExpr[3];
        for (int i = 0; i < 3; i++)
            out[i] = i < array.size() ? expr(array.get(i), fallback, where) : MolangExpr.constant(fallback);
        return out;
    }
}
