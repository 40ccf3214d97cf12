// Stand-in for the game's NbtOps (net.minecraft.nbt): codecs read and write saved data (tags) through it.
package net.minecraft.nbt;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            CompoundTag compound = new CompoundTag();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                compound.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return compound;
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            json.getAsJsonArray().forEach(element -> list.add(fromJson(element)));
            return list;
        }
        // A JSON null becomes an empty compound here, where the game's NbtOps uses its end tag for
        // empty.
        if (json.isJsonNull()) {
            return new CompoundTag();
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return ByteTag.valueOf(primitive.getAsBoolean());
        }
        return primitive.isNumber() ? new NumericTag(primitive.getAsNumber()) : StringTag.valueOf(primitive.getAsString());
    }

    @Override
    public JsonElement toJson(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            JsonObject object = new JsonObject();
            for (String key : compound.getAllKeys()) {
                object.add(key, toJson(compound.get(key)));
            }
            return object;
        }
        if (tag instanceof ListTag list) {
            JsonArray array = new JsonArray();
            list.forEach(element -> array.add(toJson(element)));
            return array;
        }
        // Any byte tag becomes a JSON boolean here; the game writes bytes as numbers.
        if (tag instanceof ByteTag bool) {
            return new JsonPrimitive(bool.value() != 0);
        }
        if (tag instanceof NumericTag number) {
            return new JsonPrimitive(number.value());
        }
        if (tag instanceof StringTag string) {
            return new JsonPrimitive(string.value());
        }
        return JsonNull.INSTANCE;
    }
}
