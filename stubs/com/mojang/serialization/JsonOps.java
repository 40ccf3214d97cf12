// Stand-in for DataFixerUpper's JsonOps (com.mojang.serialization): only what CoolCatLib calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Names the JSON format (Gson's {@code JsonElement}) to {@link Codec#parse} and {@link Codec#encodeStart}. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement fromJson(JsonElement json) {
        return json;
    }

    @Override
    public JsonElement toJson(JsonElement value) {
        return value;
    }
}
