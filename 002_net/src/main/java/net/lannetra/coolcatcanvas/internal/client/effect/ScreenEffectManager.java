package net.lannetra.coolcatcanvas.internal.client.effect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.lannetra.coolcatcanvas.api.client.effect.EffectContext;
import net.lannetra.coolcatcanvas.api.client.effect.ScreenEffect;
import net.lannetra.coolcatcanvas.api.client.effect.ScreenEffectScope;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * The running {@link ScreenEffect}s: ages them each tick and, for each scope, updates their uniforms and runs
 * their post pass each frame - {@link ScreenEffectScope#WORLD} once the world is drawn, {@link ScreenEffectScope#SCREEN}
 * over the finished frame.
 */
public final class ScreenEffectManager {
    private static final List<ScreenEffectImpl> ACTIVE = new ArrayList<>();
    /** Post effects that couldn't be loaded; not asked for again until the next reload. */
    private static final Set<ResourceLocation> MISSING = new HashSet<>();

    private ScreenEffectManager() {}

    /** Starts {@code shader} in {@code scope}, replacing an effect with the same shader running there. */
    public static ScreenEffect start(ResourceLocation shader, ScreenEffectScope scope) {
        for (ScreenEffectImpl effect : ACTIVE) {
            if (effect.shader().equals(shader) && effect.scope() == scope) effect.stop();
        }
        ScreenEffectImpl effect = new ScreenEffectImpl(shader, scope);
        ACTIVE.add(effect);
        return effect;
    }

    /** Stops every running effect of {@code shader}, in any scope. */
    public static void stop(ResourceLocation shader) {
        for (ScreenEffectImpl effect : ACTIVE) {
            if (effect.shader().equals(shader)) effect.stop();
        }
    }

    /** Stops every running effect. */
    public static void stopAll() {
        ACTIVE.forEach(ScreenEffectImpl::stop);
        ACTIVE.clear();
    }

    /** The effects still running. */
    public static List<ScreenEffect> active() {
        return List.copyOf(ACTIVE);
    }

    public static void tick() {
        ACTIVE.removeIf(effect -> !effect.isActive());
        for (ScreenEffectImpl effect : ACTIVE) effect.age++;
    }

    /** Runs the passes of the effects in {@code scope}, in the order they were started. */
    public static void render(ScreenEffectScope scope, float partialTick) {
        if (ACTIVE.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        var target = minecraft.getMainRenderTarget();
        float time = (float) GameClock.seconds();

        for (ScreenEffectImpl effect : List.copyOf(ACTIVE)) {
            if (!effect.isActive() || effect.scope() != scope) continue;
            PostChain chain = chain(minecraft, effect.shader());
            if (chain == null) continue;

            float delta = effect.lastTime < 0 ? 0f : time - effect.lastTime;
            effect.lastTime = time;
            float age = effect.age() + partialTick;

            // The strength function sees last frame's strength; everything after it sees this frame's.
            EffectContext context = new EffectContext(effect, minecraft.player, minecraft.level, partialTick, time,
                    delta, age, effect.strength, target.width, target.height);
            effect.strength = effect.strengthAt(context);
            if (effect.strength <= 0f) continue;
            context = new EffectContext(effect, minecraft.player, minecraft.level, partialTick, time,
                    delta, age, effect.strength, target.width, target.height);

            for (EffectUniformImpl uniform : effect.uniforms.values()) {
                uniform.update(context);
                uniform.apply(chain);
            }
            chain.process(target, GraphicsResourceAllocator.UNPOOLED);
        }
    }

    private static @Nullable PostChain chain(Minecraft minecraft, ResourceLocation shader) {
        if (MISSING.contains(shader)) return null;
        PostChain chain = minecraft.getShaderManager().getPostChain(shader, LevelTargetBundle.MAIN_TARGETS);
        if (chain == null) {
            CoolCatCanvas.LOGGER.error("Couldn't load the screen effect {}", shader);
            MISSING.add(shader);
        }
        return chain;
    }

    /** Shaders were reloaded: effects that failed to load are tried again. */
    public static void reload(ResourceManager manager) {
        MISSING.clear();
    }
}
