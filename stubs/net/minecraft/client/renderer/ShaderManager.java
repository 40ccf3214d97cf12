// Stand-in for the game's ShaderManager (net.minecraft.client.renderer): knows the post effects the resources hold
// (post_effect/<path>.json) and gives one PostChain per id until the next reload. It compiles nothing. At the end of a
// reload it runs CoolCatLib's reloads, as its ShaderManagerMixin would.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.systems.RenderSystem;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureLibrary;
import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureItemRenderer;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectManager;
import net.lannetra.coolcatcanvas.internal.client.model.ObjModelCache;
import net.lannetra.coolcatcanvas.internal.client.sky.SkyboxManager;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class ShaderManager implements PreparableReloadListener {
    private ResourceManager resources;
    private final Map<ResourceLocation, Optional<PostChain>> postChains = new HashMap<>();

    public ShaderManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** The post effect {@code id}, or null when the resources have no {@code post_effect/<path>.json} for it. */
    public @Nullable PostChain getPostChain(ResourceLocation id, Set<ResourceLocation> allowedTargets) {
        return postChains.computeIfAbsent(id, key -> resources.getResource(key.withPath("post_effect/" + key.getPath() + ".json"))
                .map(resource -> new PostChain(key))).orElse(null);
    }

    @Override
    public CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier barrier,
                                          Executor gameExecutor) {
        return barrier.wait(null).thenRunAsync(() -> reload(sharedState.resourceManager()), gameExecutor);
    }

    /** Reloads with new resources: the post chains are read again on next use, the pipelines compiled again. */
    public void reload(ResourceManager manager) {
        this.resources = manager;
        postChains.clear();
        RenderSystem.getDevice().clearPipelineCache();
        apply();
    }

    /** The end of a reload; CoolCatLib's reloads run here, as its hook would have them. */
    protected void apply() {
        ScreenEffectManager.reload(resources);
        SkyboxManager.reload(resources);
        VfxManager.reload();
        CutsceneManager.reload(resources);
        ObjModelCache.reload();
        ArmatureLibrary.reload();
        ArmatureItemRenderer.reload();
        SceneViewportManager.onResourceReload();
    }
}
