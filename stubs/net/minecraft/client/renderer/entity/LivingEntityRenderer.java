// Stand-in for the game's LivingEntityRenderer (net.minecraft.client.renderer.entity): posts Forge's
// RenderLivingEvent.Pre, turns, flips and scales the pose to the entity, poses the model, then draws it and its layers.
// It calls CoolCatLib's vanilla posing (VanillaArmatures) and adds its VanillaArmatureLayer where its
// LivingEntityRendererMixin would.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatureLayer;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
    implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
        // CoolCatLib's LivingEntityRendererMixin, at the tail: its armature layer on every living renderer.
        addLayer((RenderLayer) new VanillaArmatureLayer((RenderLayerParent) this));
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick))) return;
        poseStack.pushPose();
        poseStack.scale(entity.getScale(), entity.getScale(), entity.getScale());
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float bob = entity.tickCount + partialTick;
        setupRotations(entity, poseStack, bob, bodyRot, partialTick, entity.getScale());
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        // CoolCatLib's LivingEntityRendererMixin, after scale: the root joint moves the whole model.
        VanillaArmatures.transformRoot(entity, poseStack);
        poseStack.translate(0.0F, -1.501F, 0.0F);

        // Speed and position are used as they stand, whereas the game's renderer zeroes the walk
        // for a seated or dead entity and triples a baby's position.
        float speed = Math.min(1.0F, entity.walkAnimation.speed(partialTick));
        float position = entity.walkAnimation.position(partialTick);
        float headPitch = entity.getViewXRot(partialTick);
        // CoolCatLib's LivingEntityRendererMixin, around the posing: last frame's changes undone, then the joints set.
        VanillaArmatures.beforePose(model);
        // Unlike the game's renderer, this one sets none of the model's attack time, riding or
        // young flags before posing, so they keep whatever they last held.
        model.prepareMobModel(entity, position, speed, partialTick);
        model.setupAnim(entity, position, speed, bob, headRot - bodyRot, headPitch);
        VanillaArmatures.afterPose(model, entity);

        Minecraft minecraft = Minecraft.getInstance();
        boolean bodyVisible = isBodyVisible(entity);
        boolean translucent = !bodyVisible && minecraft.player != null && !entity.isInvisibleTo(minecraft.player);
        RenderType type = getRenderType(entity, bodyVisible, translucent, minecraft.shouldEntityAppearGlowing(entity));
        if (type != null) {
            int overlay = getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick));
            model.renderToBuffer(poseStack, buffers.getBuffer(type), packedLight, overlay, translucent ? 0x26FFFFFF : -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(poseStack, buffers, packedLight, entity, position, speed, partialTick, bob, headRot - bodyRot, headPitch);
            }
        }
        poseStack.popPose();
        // No RenderLivingEvent.Post is posted, unlike Forge's renderer, which posts it once the
        // model and layers are drawn.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    protected @Nullable RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = getTextureLocation(entity);
        if (translucent) return RenderType.itemEntityTranslucentCull(texture);
        if (bodyVisible) return model.renderType(texture);
        return glowing ? RenderType.outline(texture) : null;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    protected boolean isBodyVisible(T entity) {
        return !entity.isInvisible();
    }

    protected float getWhiteOverlayProgress(T entity, float partialTick) {
        return 0.0F;
    }

    protected float getFlipDegrees(T entity) {
        return 90.0F;
    }

    /** Turns the pose to the body's facing; a dying entity tips over by the flip degrees. */
    protected void setupRotations(T entity, PoseStack poseStack, float bob, float bodyRot, float partialTick, float scale) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        // The facing and the death fall are the only turns here; the game's renderer also shakes a
        // frozen entity, spins one in a riptide, lays a sleeper down and flips one named to be
        // upside down.
        if (entity.deathTime > 0) {
            float fall = Math.min(1.0F, Mth.sqrt((entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(fall * getFlipDegrees(entity)));
        }
    }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {
    }
}
