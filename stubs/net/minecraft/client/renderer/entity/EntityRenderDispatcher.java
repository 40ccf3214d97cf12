// Stand-in for the game's EntityRenderDispatcher (net.minecraft.client.renderer.entity): finds each entity's renderer
// and has it draw at the entity's place relative to the camera.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Supplier<EntityRendererProvider.Context> context;
    private final ItemInHandRenderer itemInHandRenderer;
    private @Nullable PlayerRenderer playerRenderer;
    private boolean renderHitBoxes;
    public Camera camera;

    public EntityRenderDispatcher(Supplier<EntityRendererProvider.Context> context, ItemInHandRenderer itemInHandRenderer) {
        this.context = context;
        this.itemInHandRenderer = itemInHandRenderer;
    }

    /** The renderer for the entity: players draw with the player renderer, others with their type's registered one. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> @Nullable EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            if (playerRenderer == null) playerRenderer = new PlayerRenderer(context.get());
            return (EntityRenderer<? super T>) playerRenderer;
        }
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = EntityRenderers.provider(type);
            return provider == null ? null : provider.create(context.get());
        });
    }

    /** Turns entities drawn next to face this orientation instead of the camera's; the stand-in has no billboards to turn. */
    public void overrideCameraOrientation(Quaternionf orientation) {
    }

    /** Whether entities drawn next cast their shadow; the stand-in draws no shadows. */
    public void setRenderShadow(boolean renderShadow) {
    }

    public void prepare(Camera camera) {
        this.camera = camera;
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.popPose();
    }
}
