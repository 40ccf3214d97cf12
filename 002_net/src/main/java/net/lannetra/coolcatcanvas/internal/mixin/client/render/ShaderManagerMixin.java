/*
 * Ties several client caches to the shader reload. The reload hook saves the resource manager from
 * that reload's shared state, and the apply hook later reads it to refresh the caches. This
 * depends on reload running before apply. Until a reload has been seen, the field is null and
 * apply does nothing extra.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureLibrary;
import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureItemRenderer;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectManager;
import net.lannetra.coolcatcanvas.internal.client.model.ObjModelCache;
import net.lannetra.coolcatcanvas.internal.client.sky.SkyboxManager;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reloads screen effects, skyboxes, VFX, cutscenes, OBJ models and armatures whenever
 * shaders reload, using the resource manager of that reload; armature items are read again
 * and scene viewports redrawn.
 */
@Mixin(ShaderManager.class)
public abstract class ShaderManagerMixin {
    /**
     * Holds the manager from the most recent reload call, and is null before the first one.
     */
    @Unique
    private @Nullable ResourceManager coolcatcanvas$manager;

    @Inject(method = "reload", at = @At("HEAD"))
    private void coolcatcanvas$keepManager(PreparableReloadListener.SharedState sharedState, Executor taskExecutor, PreparableReloadListener.PreparationBarrier preparationBarrier, Executor reloadExecutor, CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        // This is captured at HEAD, so the manager is available even though the resources are only
        // used later, in apply.
        this.coolcatcanvas$manager = sharedState.resourceManager();
    }

    @Inject(method = "apply", at = @At("TAIL"))
    private void coolcatcanvas$reloadEffectsAndSkyboxes(CallbackInfo ci) {
        ResourceManager resources = this.coolcatcanvas$manager;
        // If apply runs without an earlier reload, no cache is refreshed.
        if (resources == null) {
            return;
        }
        // The screen effects, skyboxes and cutscenes take the saved manager. VFX, OBJ models,
        // armatures and armature items reload with no arguments, and this runs after vanilla's own
        // apply has finished.
        ScreenEffectManager.reload(resources);
        SkyboxManager.reload(resources);
        VfxManager.reload();
        CutsceneManager.reload(resources);
        ObjModelCache.reload();
        ArmatureLibrary.reload();
        ArmatureItemRenderer.reload();
        // The scene viewports are notified last, after every other reload call in this method has
        // run.
        SceneViewportManager.onResourceReload();
    }
}
