// Stand-in for the game's ByteBufCodecs (net.minecraft.network.codec): only what CoolCatLib calls.
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    /** Sends a value as its codec writes it (JSON text here, where the game sends NBT). */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of(
                (buf, value) -> buf.writeUtf(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow(IllegalStateException::new).toString()),
                buf -> codec.parse(JsonOps.INSTANCE, JsonParser.parseString(buf.readUtf())).getOrThrow(IllegalStateException::new));
    }
}
