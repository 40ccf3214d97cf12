// Stand-in for the game's ComponentSerialization (net.minecraft.network.chat): only what CoolCatLib calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ComponentSerialization {
    /** A plain string or {@code {"text": ...}} is a literal; {@code {"translate": key, "fallback": ...}} a translation. */
    public static final Codec<Component> CODEC = Codec.of(ComponentSerialization::decode, ComponentSerialization::encode);

    private ComponentSerialization() {
    }

    private static DataResult<Component> decode(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            return DataResult.success(Component.literal(json.getAsString()));
        }
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // Style, extra and with fields are ignored here, unlike the game.
            if (object.has("text")) return DataResult.success(Component.literal(object.get("text").getAsString()));
            if (object.has("translate")) {
                String key = object.get("translate").getAsString();
                return DataResult.success(object.has("fallback")
                        ? Component.translatableWithFallback(key, object.get("fallback").getAsString())
                        : Component.translatable(key));
            }
        }
        return DataResult.error(() -> "Not a text component: " + json);
    }

    private static DataResult<JsonElement> encode(Component component) {
        // Only the key is written; fallback, arguments, siblings and style are dropped, which the
        // game's codec keeps.
        if (component instanceof MutableComponent mutable && mutable.getKey() != null) {
            JsonObject object = new JsonObject();
            object.addProperty("translate", mutable.getKey());
            return DataResult.success(object);
        }
        return DataResult.success(new JsonPrimitive(component.getString()));
    }
}
