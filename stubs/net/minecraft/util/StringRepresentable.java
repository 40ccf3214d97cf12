// Stand-in for the game's StringRepresentable (net.minecraft.util): only what CoolCatLib calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.Supplier;

/** A value written to data by its serialized name. */
public interface StringRepresentable {
    String getSerializedName();

    /** Reads and writes an enum's constants by their serialized names. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] constants = values.get();
        return Codec.STRING.flatXmap(name -> {
            for (E constant : constants) {
                if (constant.getSerializedName().equals(name)) return DataResult.success(constant);
            }
            return DataResult.error(() -> "Unknown element name: " + name);
        }, constant -> DataResult.success(constant.getSerializedName()));
    }
}
