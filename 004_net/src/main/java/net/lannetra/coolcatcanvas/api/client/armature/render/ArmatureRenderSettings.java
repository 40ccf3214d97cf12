package net.lannetra.coolcatcanvas.api.client.armature.render;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;

/**
 * State and animator resolution for an armature renderer: a default armature, an animator recipe,
 * and attachments to hang off its points.
 *
 * <p>The animator is looked up per owner object via {@link ArmatureInstances}.</p>
 */
final class ArmatureRenderSettings<T> {
    /**
     * Fixed at construction; used when no picker is set or the picker returns null.
     */
    final Armature armature;
    final List<Consumer<Animator>> setups = new ArrayList<>();
    final List<Attached> attachments = new ArrayList<>();
    @Nullable Function<T, @Nullable class_2960> texture;
    @Nullable Function<T, @Nullable Armature> picker;
    /**
     * 1 leaves the armature at its own size.
     */
    float scale = 1;

    ArmatureRenderSettings(Armature armature) {
        this.armature = armature;
    }

    /** The armature to draw for {@code owner} - the {@link #picker} result, else the default. */
    Armature armatureFor(T owner) {
        // The picker is called on every lookup, so the drawn armature can change from frame to
        // frame.
        Armature picked = picker != null ? picker.apply(owner) : null;
        return picked != null ? picked : armature;
    }

    /**
     * Always uses the default armature and ignores the picker.
     */
    Animator animator(Object owner, Consumer<Animator> extra) {
        return animator(owner, armature, extra);
    }

    /**
     * The animator for {@code owner} and {@code armature}, set up with the shared {@link #setups}
     * first (in registration order), then {@code extra}.
     */
    Animator animator(Object owner, Armature armature, Consumer<Animator> extra) {
        // Shared setups run first, in registration order, then extra. Renderer setups therefore
        // come before the per-entity hook.
        return ArmatureInstances.get(owner, armature, animator -> {
            for (var setup : setups) setup.accept(animator);
            extra.accept(animator);
        });
    }

    /** Submit every {@link ArmatureMobRenderer#attach attachment}, each in its point's transform stack. */
    void submitAttachments(ArmatureFrame frame, class_4587 poseStack, class_4597 buffers, int light) {
        for (var attached : attachments) {
            // Push and pop around each attachment so transforms do not build up across
            // attachments; a missing point skips only that attachment.
            poseStack.method_22903();
            if (ArmaturePoints.moveTo(frame, attached.point, poseStack)) {
                attached.attachment.submit(frame, poseStack, buffers, light);
            }
            poseStack.method_22909();
        }
    }

    record Attached(String point, ArmatureAttachment attachment) {}
}
