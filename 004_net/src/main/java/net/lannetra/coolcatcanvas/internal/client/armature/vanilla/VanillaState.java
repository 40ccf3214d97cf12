package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaAttachment;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModel;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Per-frame vanilla armature state for one entity: the matched model, its
 * body animator, the attachment frames and textures, and whether the pose
 * is mirrored.
 */
public final class VanillaState {
    /** The declaration this state was extracted from: the pose pass reads its
     *  modifiers and its rules. */
    private final VanillaModel model;
    /** The body animator. */
    private final Animator animator;
    /** Attachment frames, in the model's attachment order. */
    @Nullable
    private final ArmatureFrame[] frames;
    /**
     * Attachment textures, in the same order as frames; null entries mark skipped attachments.
     */
    @Nullable
    private final ResourceLocation[] textures;
    /** Whether the pose is mirrored for a left-handed entity. */
    private final boolean mirrored;
    /** Parts driven by other animation systems, computed once per state. */
    @Nullable
    private Set<String> external;

    /**
     * Arrays are kept without copying; extract may pass its shared empty arrays.
     */
    public VanillaState(VanillaModel model, Animator animator, @Nullable ArmatureFrame[] frames, @Nullable ResourceLocation[] textures, boolean mirrored) {
        this.model = model;
        this.animator = animator;
        this.frames = frames;
        this.textures = textures;
        this.mirrored = mirrored;
    }

    /**
     * Whether this mob's parts mirror this frame — resolved from the
     * entity's main hand at extraction.
     */
    public boolean mirrored() {
        return this.mirrored;
    }

    public VanillaModel model() {
        return this.model;
    }

    public Animator animator() {
        return this.animator;
    }

    /**
     * Attachment frames in the model's attachment order.
     */
    @Nullable
    public ArmatureFrame[] frames() {
        return this.frames;
    }

    /**
     * Attachment textures in the model's attachment order.
     */
    @Nullable
    public ResourceLocation[] textures() {
        return this.textures;
    }

    /** The frame for one attachment, or null when it was not resolved this
     *  frame. */
    @Nullable
    public ArmatureFrame frame(int index) {
        // Null both past the end and for attachments skipped this frame; a negative index throws.
        return this.frames != null && index < this.frames.length ? this.frames[index] : null;
    }

    /** The attachment declaration at {@code index}. */
    public VanillaAttachment attachment(int index) {
        // Throws when index is outside the model's attachment list.
        return this.model.attachments().get(index);
    }

    /** Parts driven by other animation systems, in normalized vanilla names;
     *  computed on first call. */
    Set<String> overlappingParts(LivingEntity entity) {
        // Cached on this state; extract builds a new state every frame, so this runs at most once
        // per frame.
        if (this.external == null) {
            var external = new java.util.HashSet<String>();
            for (var overlap : VanillaModels.overlaps()) {
                for (String part : overlap.overlappingParts(entity)) {
                    // Normalized so the names match the binding names checked in afterPose.
                    external.add(ModelParts.normalize(part));
                }
            }
            this.external = external;
        }
        return this.external;
    }

    /** Whether any registered overlap skips drawing for this entity. */
    static boolean skipped(LivingEntity entity) {
        for (var overlap : VanillaModels.overlaps()) {
            // The first overlap that skips decides; the rest are not asked.
            if (overlap.skipsDraw(entity)) return true;
        }
        return false;
    }
}
