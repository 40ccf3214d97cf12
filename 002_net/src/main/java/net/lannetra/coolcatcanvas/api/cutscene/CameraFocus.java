/*
 * Describes a span of time in which a camera turns toward a fixed point, an entity given by UUID,
 * or, with neither set, the player, and computes how strongly that focus applies at a given time.
 * When decoded through CODEC, omitted fields default to start 0, no end and a blend of 10.
 */
package net.lannetra.coolcatcanvas.api.cutscene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record CameraFocus(float start, float end, float blend, Optional<Vec3> point, Optional<UUID> entity) {
    /**
     * Sentinel end for a focus with no fade-out, matched exactly in weight.
     */
    public static final float UNTIL_END = Float.MAX_VALUE;

    public static final Codec<CameraFocus> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("start", 0f).forGetter(CameraFocus::start),
            Codec.FLOAT.optionalFieldOf("end", UNTIL_END).forGetter(CameraFocus::end),
            Codec.FLOAT.optionalFieldOf("blend", 10f).forGetter(CameraFocus::blend),
            Vec3.CODEC.optionalFieldOf("point").forGetter(CameraFocus::point),
            UUIDUtil.STRING_CODEC.optionalFieldOf("entity").forGetter(CameraFocus::entity)
    ).apply(instance, CameraFocus::new));

    /**
     * Rejects an end before the start and turns a negative blend into 0.
     */
    public CameraFocus {
        if (end < start) throw new IllegalArgumentException("A focus can't end before it starts: " + start + " to " + end);
        blend = Math.max(0f, blend);
    }

    public static CameraFocus onPoint(float start, float end, Vec3 point) {
        return new CameraFocus(start, end, 10f, Optional.of(point), Optional.empty());
    }

    public static CameraFocus onEntity(float start, float end, Entity entity) {
        return onEntity(start, end, entity.getUUID());
    }

    public static CameraFocus onEntity(float start, float end, UUID entity) {
        return new CameraFocus(start, end, 10f, Optional.empty(), Optional.of(entity));
    }

    public static CameraFocus onPlayer(float start, float end) {
        return new CameraFocus(start, end, 10f, Optional.empty(), Optional.empty());
    }

    public CameraFocus blend(float ticks) {
        return new CameraFocus(start, end, ticks, point, entity);
    }

    /**
     * Returns 0 outside start..end. The fade-in is skipped when start is 0 or less, the fade-out
     * when end is UNTIL_END, and the lower of the two ramps is smoothed. Example: start 20, end
     * 100 and blend 10 give 0.2 smoothed to 0.104 at time 22, and 0.5 at time 25.
     */
    public float weight(float time) {
        if (time < start || time > end) return 0f;
        if (blend <= 0f) return 1f;
        float in = start <= 0f ? 1f : Mth.clamp((time - start) / blend, 0f, 1f);
        float out = end == UNTIL_END ? 1f : Mth.clamp((end - time) / blend, 0f, 1f);
        float weight = Math.min(in, out);
        // smoothstep of the linear blend weight
        return weight * weight * (3f - 2f * weight);
    }
}
