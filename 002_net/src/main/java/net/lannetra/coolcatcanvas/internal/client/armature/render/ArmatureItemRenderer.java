/*
 * Renders an item through an armature as a special item model, with one animated instance kept per
 * item stack. extractArgument runs first: it fetches or creates the stack's animator, advances it
 * to the current game time and returns the posed frame. submit then draws that frame with the
 * item's light, overlay, outline and glint, optionally replacing texture slot 0. getExtents
 * reports the model's bounding-box corners. The nested Unbaked record is the data-driven form that
 * is decoded from JSON and baked into a renderer.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.api.client.armature.render.ArmatureItems;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureLibrary;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ArmatureItemRenderer implements SpecialModelRenderer<ArmatureFrame> {
    public static final ResourceLocation TYPE = CoolCatCanvas.rl("armature");

    /**
     * Armature handle resolved from the configured id at bake time, and used as the key for
     * per-stack animator instances.
     */
    private final Armature armature;
    /**
     * Looping motion built from the optional animation name; null means nothing is played
     * automatically.
     */
    @Nullable
    private final Motion animation;
    /**
     * Optional replacement for texture slot 0 only; null keeps the armature's own textures.
     */
    @Nullable
    private final ResourceLocation texture;

    private ArmatureItemRenderer(Armature armature, @Nullable Motion animation, @Nullable ResourceLocation texture) {
        this.armature = armature;
        this.animation = animation;
        this.texture = texture;
    }

    /**
     * Returns true only when the renderer is this class, so callers can tell an armature-backed
     * item model from other special renderers.
     */
    public static boolean animates(SpecialModelRenderer<?> renderer) {
        return renderer instanceof ArmatureItemRenderer;
    }

    @Override
    public @Nullable ArmatureFrame extractArgument(ItemStack stack) {
        // Empty stacks yield no frame, and submit then draws nothing.
        if (stack.isEmpty()) return null;

        // Per-item setup callback registered through ArmatureItems; it may be null when the item
        // has none.
        Consumer<Animator> setup = ArmatureItems.setup(stack.getItem());
        // The callback given to ArmatureInstances.get first plays the configured loop, if any, and
        // then applies the item's setup, in that order.
        Animator animator = ArmatureInstances.get(stack, this.armature, instance -> {
            if (this.animation != null) instance.play(this.animation);
            if (setup != null) setup.accept(instance);
        });

        // Advances the animator to the shared game clock in seconds, with 0 passed as the second
        // argument, and poses it with the same placement matrix that getExtents uses.
        return animator.update(GameClock.seconds(), 0, placement(this.armature.get()));
    }

    @Override
    public void submit(@Nullable ArmatureFrame argument, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight, int packedOverlay, boolean isGlint, int outlineColor) {
        if (argument == null) return;

        poseStack.pushPose();
        // Shifts the origin by half a unit on x and z, which centres the model on the item's unit
        // cell.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        var texture = this.texture;
        // The texture override answers only for slot 0 and returns null for every other slot, so
        // those slots keep their defaults.
        ArmatureDraw.submit(argument, poseStack, submitNodeCollector, ArmatureDraw.Style.lit(packedLight).overlay(packedOverlay).outline(outlineColor).foil(isGlint).texture(texture == null ? null : (slot) -> {
            return slot == 0 ? texture : null;
        }));
        poseStack.popPose();
    }

    public void getExtents(Consumer<Vector3fc> output) {
        var skeleton = ArmatureLibrary.getIfLoaded(this.armature.id());
        // When the skeleton isn't loaded yet, a fallback box from -8 to 8 on x and z and from 0 to
        // 16 on y is used, with the empty armature's transform.
        var bounds = skeleton != null ? skeleton.bounds() : new AABB(-8.0D, 0.0D, -8.0D, 8.0D, 16.0D, 8.0D);
        if (skeleton == null) skeleton = BakedArmature.EMPTY;

        Matrix4f placement = placement(skeleton);
        // Bits 0, 1 and 2 of the corner index choose min or max on x, y and z; corner 5 (binary
        // 101), for example, gives maxX, minY, maxZ. All 8 corners are produced.
        for (int corner = 0; corner < 8; corner++) {
            float x = (float) ((corner & 1) == 0 ? bounds.minX : bounds.maxX);
            float y = (float) ((corner & 2) == 0 ? bounds.minY : bounds.maxY);
            float z = (float) ((corner & 4) == 0 ? bounds.minZ : bounds.maxZ);
            output.accept(placement.transformPosition(new Vector3f(x, y, z)));
        }
    }

    /**
     * Combines the half-unit x/z centring with the skeleton's model transform. A new matrix is
     * built on each call, so callers may change the result.
     */
    private static Matrix4f placement(BakedArmature skeleton) {
        return new Matrix4f().translation(0.5F, 0.0F, 0.5F).mul(ArmatureDraw.modelTransform(skeleton));
    }

    /**
     * Decoded form: armature is required, while animation and texture are optional fields. The
     * animation string is wrapped with Motion.loop when the renderer is baked.
     */
    public record Unbaked(ResourceLocation armature, Optional<String> animation, Optional<ResourceLocation> texture) implements SpecialModelRenderer.Unbaked<ArmatureFrame> {
        public static final MapCodec<ArmatureItemRenderer.Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec((fields) -> {
            return fields.group(ResourceLocation.CODEC.fieldOf("armature").forGetter(ArmatureItemRenderer.Unbaked::armature), Codec.STRING.optionalFieldOf("animation").forGetter(ArmatureItemRenderer.Unbaked::animation), ResourceLocation.CODEC.optionalFieldOf("texture").forGetter(ArmatureItemRenderer.Unbaked::texture)).apply(fields, ArmatureItemRenderer.Unbaked::new);
        });

        public SpecialModelRenderer<ArmatureFrame> bake(SpecialModelRenderer.BakingContext context) {
            return new ArmatureItemRenderer(Armature.of(this.armature), this.animation.map(Motion::loop).orElse(null), this.texture.orElse(null));
        }

        public MapCodec<ArmatureItemRenderer.Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
