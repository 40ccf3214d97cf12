/*
 * Produces a value that swings sinusoidally between min and max, completing speed cycles per unit
 * of time.
 */
package net.lannetra.coolcatcore.api.utils;

public final class MathUtils {
    public static float cycledBetweenValues(float min, float max, float speed, float time, boolean reverse) {
        float amplitude = (max - min) / 2;
        float offset = (max + min) / 2;
        // Cosine starts at max when time is 0: with min 0, max 10, speed 1, time 0.25, forward
        // gives 10 and reverse gives 5.
        return reverse ? (float) (amplitude * Math.cos(2 * Math.PI * speed * time) + offset) :
                (float) (amplitude * Math.sin(2 * Math.PI * speed * time) + offset);
    }
}
