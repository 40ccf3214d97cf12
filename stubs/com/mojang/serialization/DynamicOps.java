// Stand-in for DataFixerUpper's DynamicOps (com.mojang.serialization): a data format codecs can read and write. The
// stand-in's codecs work on JSON, so a format says how its values turn into JSON and back.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    T fromJson(JsonElement json);

    JsonElement toJson(T value);
}
