package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The configuration shared by the entity renderers: one whichever base class draws
 * the model. Only the mechanism differs between them, not what is configured.
 *
 * @param <T> the entity type.
 */
final class ArmatureRenderSettings<T> {

    /** The default armature, replaced per entity when {@link #picker} gives one. */
    final Armature armature;

    /** Animator setups, run for every animator made here. */
    final List<Consumer<Animator>> setups = new ArrayList<>();
    /**
     * Drawn in the order added, each in its own push and pop.
     */
    final List<Attached> attachments = new ArrayList<>();

    /** The texture, or <code>null</code> for the armature's own. */
    @Nullable Function<T, @Nullable ResourceLocation> texture;
    /** An armature that depends on the entity, e.g. an angry or age variant. */
    @Nullable Function<T, @Nullable Armature> picker;
    /** A multiplier on the model, about the entity anchor. Default <code>1</code>. */
    float scale = 1.0F;

    ArmatureRenderSettings(Armature armature) {
        // The default armature, used whenever the picker is absent or gives null.
        this.armature = armature;
    }

    /** The armature this entity draws with, resolved at extract time. */
    Armature armatureFor(T entity) {
        // The picker runs on every call: extract, texture lookup and culling each resolve it
        // again.
        Armature picked = this.picker != null ? this.picker.apply(entity) : null;
        return picked != null ? picked : this.armature;
    }

    /** The animator for <code>owner</code> on the default armature, set up with {@link #setups} then <code>extra</code>. */
    Animator animator(Object owner, Consumer<Animator> extra) {
        // Ignores the picker and always uses the default armature.
        return animator(owner, this.armature, extra);
    }

    /** The animator for <code>owner</code> on <code>armature</code>. */
    Animator animator(Object owner, Armature armature, Consumer<Animator> extra) {
        // Shared setups run before extra, so a per-entity setup can override them.
        return ArmatureInstances.get(owner, armature, animator -> {
            for (Consumer<Animator> setup : this.setups) setup.accept(animator);
            extra.accept(animator);
        });
    }

    /** Submit every attachment at its point, in the model's matrix space. */
    void submitAttachments(ArmatureFrame frame, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Each attachment gets its own push and pop, so transforms never leak between them; if
        // moveTo fails, only that attachment is skipped.
        for (Attached attached : this.attachments) {
            poseStack.pushPose();
            if (ArmaturePoints.moveTo(frame, attached.point, poseStack)) {
                attached.attachment.submit(frame, poseStack, buffers, light);
            }
            poseStack.popPose();
        }
    }

    /** An {@link ArmatureAttachment} bound to its point. */
    record Attached(String point, ArmatureAttachment attachment) {}
}
