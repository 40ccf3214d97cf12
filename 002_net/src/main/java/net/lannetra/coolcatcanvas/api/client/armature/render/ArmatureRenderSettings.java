/*
 * Stores the configuration shared by the armature renderers: the default armature, an optional
 * per-owner armature picker, the texture function, the extra scale, the animator setups and the
 * point attachments. Animators come from the ArmatureInstances cache, keyed by owner and armature,
 * with the setups run in the creation callback. Attachments are drawn at named points of an
 * already computed frame.
 */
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
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The shared configuration of the {@link Armature} renderers. */
final class ArmatureRenderSettings<T> {
    final Armature armature;
    final List<Consumer<Animator>> setups = new ArrayList<>();
    final List<Attached> attachments = new ArrayList<>();
    @Nullable Function<T, @Nullable ResourceLocation> texture;
    @Nullable Function<T, @Nullable Armature> picker;
    float scale = 1.0F;

    ArmatureRenderSettings(Armature armature) {
        this.armature = armature;
    }

    /**
     * A null picker, or a picker returning null, yields the default armature.
     */
    Armature armatureFor(T owner) {
        var picked = picker != null ? picker.apply(owner) : null;
        return picked != null ? picked : armature;
    }

    /** The cached animator, running the configuration setups (plus {@code extra}) on creation. */
    Animator animator(Object owner, Consumer<Animator> extra) {
        // Uses the default armature, ignoring any picker.
        return animator(owner, armature, extra);
    }

    Animator animator(Object owner, Armature armature, Consumer<Animator> extra) {
        // The callback runs the configured setups in insertion order, then extra, so
        // caller-specific setup can override the shared steps.
        return ArmatureInstances.get(owner, armature, animator -> {
            for (var setup : setups) setup.accept(animator);
            extra.accept(animator);
        });
    }

    /**
     * Each attachment gets its own push/pop, so one attachment's transform never leaks into the
     * next. Points missing from the frame are skipped.
     */
    void submitAttachments(ArmatureFrame frame, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        for (var attached : attachments) {
            poseStack.pushPose();
            if (ArmaturePoints.moveTo(frame, attached.point, poseStack)) {
                attached.attachment.submit(frame, poseStack, collector, light);
            }
            poseStack.popPose();
        }
    }

    /**
     * Pairs a point name with the attachment that is drawn there.
     */
    record Attached(String point, ArmatureAttachment attachment) {}
}
