package net.lannetra.coolcatcanvas.internal.bossbar;

import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The style half of a boss bar. Vanilla syncs the bar itself; this is keyed to the same UUID
 * and carries only the extra style data.
 *
 * @param bar      the bar this applies to
 * @param style    the style of the bar, or {@code null} for none
 * @param entityId the entity the bar belongs to, or {@code -1} for a plain bar
 */
public record BossBarStylePayload(UUID bar, @Nullable ResourceLocation style, int entityId) implements CustomPacketPayload {
    public static final Type<BossBarStylePayload> TYPE = new Type<>(CoolCatCanvas.rl("boss_bar_style"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BossBarStylePayload> STREAM_CODEC =
        StreamCodec.of(BossBarStylePayload::write, BossBarStylePayload::read);

    /**
     * Field order is UUID, presence flag, optional location, offset entity id; read must follow
     * the same order.
     */
    private static void write(RegistryFriendlyByteBuf buf, BossBarStylePayload data) {
        buf.writeUUID(data.bar);
        // A presence flag comes before the location so a null style costs one byte and read knows
        // whether a location follows.
        buf.writeBoolean(data.style != null);
        if (data.style != null) {
            buf.writeResourceLocation(data.style);
        }
        // offset so -1 packs into a single byte
        buf.writeVarInt(data.entityId + 1);
    }

    private static BossBarStylePayload read(RegistryFriendlyByteBuf buf) {
        UUID bar = buf.readUUID();
        ResourceLocation style = buf.readBoolean() ? buf.readResourceLocation() : null;
        // Undoes the +1 offset from write: an entity id of 41 arrives as 42 and becomes 41 again,
        // and 0 becomes -1.
        return new BossBarStylePayload(bar, style, buf.readVarInt() - 1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
