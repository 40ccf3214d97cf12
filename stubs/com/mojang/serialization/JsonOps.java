// Stand-in for DataFixerUpper's JsonOps (com.mojang.serialization): only what CoolCatLib calls.
package com.mojang.serialization;

/** Names the JSON format (Gson's {@code JsonElement}) to {@link Codec#parse} and {@link Codec#encodeStart}. */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
