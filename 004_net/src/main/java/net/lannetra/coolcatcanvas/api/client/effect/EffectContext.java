package net.lannetra.coolcatcanvas.api.client.effect;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/** One frame of state for a screen effect; passed to bindings. */
public record EffectContext(ScreenEffect effect,
                            @Nullable class_746 player,
                            @Nullable class_638 level,
                            float partialTick,
                            float time,
                            float deltaTime,
                            float age,
                            float strength,
                            int width,
                            int height) {

    public class_310 minecraft() {
        return class_310.method_1551();
    }

    public boolean inWorld() {
        return this.player != null && this.level != null;
    }

    @Nullable
    public class_746 player() {
        return this.player;
    }

    @Nullable
    public class_638 level() {
        return this.level;
    }

    @FunctionalInterface
    public interface StrengthFunction {
        float strength(EffectContext context);
    }
}
