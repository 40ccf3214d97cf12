// Stand-in for DataFixerUpper's Codec (com.mojang.serialization): only what CoolCatLib calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Reads a value from JSON and writes it back. */
public interface Codec<A> {
    DataResult<A> decode(JsonElement json);

    DataResult<JsonElement> encode(A value);

    /**
     * The ops argument is ignored in this stub, and the JSON is decoded directly; the real Codec
     * reads its input through the ops it is given.
     */
    default DataResult<A> parse(JsonOps ops, JsonElement json) {
        return decode(json);
    }

    /**
     * The ops argument is ignored here as well; the real Codec writes its output through the given
     * ops.
     */
    default DataResult<JsonElement> encodeStart(JsonOps ops, A value) {
        return encode(value);
    }

    /** Reads a value from another format, through its JSON form. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops.toJson(input));
    }

    /** Writes a value in another format, through its JSON form. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encode(value).map(ops::fromJson);
    }

    static <A> Codec<A> of(Function<JsonElement, DataResult<A>> decoder, Function<A, DataResult<JsonElement>> encoder) {
        return new Codec<>() {
            @Override
            public DataResult<A> decode(JsonElement json) {
                return decoder.apply(json);
            }

            @Override
            public DataResult<JsonElement> encode(A value) {
                return encoder.apply(value);
            }
        };
    }

    Codec<String> STRING = of(
            json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()
                    ? DataResult.success(json.getAsString()) : DataResult.error(() -> "Not a string: " + json),
            value -> DataResult.success(new JsonPrimitive(value)));
    /**
     * Only a JSON boolean is accepted here; the real JsonOps also reads a number as a boolean,
     * true when its byte value is not zero.
     */
    Codec<Boolean> BOOL = of(
            json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()
                    ? DataResult.success(json.getAsBoolean()) : DataResult.error(() -> "Not a boolean: " + json),
            value -> DataResult.success(new JsonPrimitive(value)));
    Codec<Integer> INT = number(Number::intValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);

    /**
     * Only a JSON number is accepted here; the real JsonOps also reads a boolean as 1 or 0.
     */
    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return of(
                json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
                        ? DataResult.success(convert.apply(json.getAsNumber())) : DataResult.error(() -> "Not a number: " + json),
                value -> DataResult.success(new JsonPrimitive(value)));
    }

    /** A map written as a JSON object: each key's codec for its value is picked by the key. */
    @SuppressWarnings("unchecked")
    static <K, V> Codec<Map<K, V>> dispatchedMap(Codec<K> keyCodec, Function<K, Codec<? extends V>> valueCodec) {
        return of(json -> {
            if (!json.isJsonObject()) return DataResult.error(() -> "Not a map: " + json);
            Map<K, V> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                DataResult<K> key = keyCodec.decode(new JsonPrimitive(entry.getKey()));
                if (key.isError()) return DataResult.error(key::message);
                K k = key.result().orElseThrow();
                DataResult<? extends V> value = valueCodec.apply(k).decode(entry.getValue());
                if (value.isError()) return DataResult.error(value::message);
                map.put(k, value.result().orElse(null));
            }
            return DataResult.success(map);
        }, map -> {
            JsonObject object = new JsonObject();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                DataResult<JsonElement> key = keyCodec.encode(entry.getKey());
                if (key.isError()) return key;
                DataResult<JsonElement> value = ((Codec<V>) valueCodec.apply(entry.getKey())).encode(entry.getValue());
                if (value.isError()) return value;
                object.add(key.result().orElseThrow().getAsString(), value.result().orElseThrow());
            }
            return DataResult.success(object);
        });
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return of(json -> {
            if (!json.isJsonArray()) return DataResult.error(() -> "Not a list: " + json);
            List<A> list = new ArrayList<>();
            for (JsonElement entry : json.getAsJsonArray()) {
                DataResult<A> decoded = element.decode(entry);
                if (decoded.isError()) return DataResult.error(decoded::message);
                list.add(decoded.result().orElse(null));
            }
            return DataResult.success(List.copyOf(list));
        }, list -> {
            JsonArray array = new JsonArray();
            for (A entry : list) {
                DataResult<JsonElement> encoded = element.encode(entry);
                if (encoded.isError()) return encoded;
                array.add(encoded.result().orElseThrow());
            }
            return DataResult.success(array);
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return of(json -> base.decode(json).flatMap(to),
                value -> from.apply(value).flatMap(a -> base.encode(a)));
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, () -> DataResult.error(() -> "No key " + name), value -> false);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this.xmap(Optional::of, Optional::get), () -> DataResult.success(Optional.empty()), Optional::isEmpty);
    }

    /** A missing field reads as {@code defaultValue}; a value equal to it is left out when writing. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, () -> DataResult.success(defaultValue), defaultValue::equals);
    }
}
