// Stand-in for DataFixerUpper's MapCodec (com.mojang.serialization): only what CoolCatLib calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Reads a value from the fields of a JSON object and writes it into one. */
public abstract class MapCodec<A> {
    /**
     * Works on Gson JSON objects only, unlike DataFixerUpper, whose MapCodec decodes from a
     * MapLike and encodes into a RecordBuilder through any DynamicOps format.
     */
    public abstract DataResult<A> decode(JsonObject json);

    public abstract DataResult<JsonObject> encode(A value, JsonObject into);

    public static <A> MapCodec<A> of(Function<JsonObject, DataResult<A>> decoder,
                                     BiFunction<A, JsonObject, DataResult<JsonObject>> encoder) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject json) {
                return decoder.apply(json);
            }

            @Override
            public DataResult<JsonObject> encode(A value, JsonObject into) {
                return encoder.apply(value, into);
            }
        };
    }

    /** One named field: {@code missing} answers an absent (or null) field, {@code omitted} values are not written. */
    static <A> MapCodec<A> field(String name, Codec<A> codec, Supplier<DataResult<A>> missing, Predicate<A> omitted) {
        return of(json -> {
            JsonElement element = json.get(name);
            if (element == null || element.isJsonNull()) return missing.get();
            DataResult<A> decoded = codec.decode(element);
            return decoded.isError() ? DataResult.error(() -> name + ": " + decoded.message()) : decoded;
        }, (value, into) -> {
            if (omitted.test(value)) return DataResult.success(into);
            return codec.encode(value).map(element -> {
                into.add(name, element);
                return into;
            });
        });
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> base = this;
        return of(json -> base.decode(json).map(to), (value, into) -> base.encode(from.apply(value), into));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public Codec<A> codec() {
        MapCodec<A> base = this;
        return Codec.of(json -> json.isJsonObject() ? base.decode(json.getAsJsonObject()) : DataResult.error(() -> "Not an object: " + json),
                value -> base.encode(value, new JsonObject()).map(object -> (JsonElement) object));
    }
}
