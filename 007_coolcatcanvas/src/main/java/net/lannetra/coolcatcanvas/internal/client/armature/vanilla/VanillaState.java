/*
 * Holds one entity's per-frame result of extract: its vanilla model, animator, attachment frames
 * and textures, and mirror flag. All of these are fixed at construction. The only changing field
 * is the set of part names other animations claim, computed on first request and kept for this
 * object's life. skipped asks every registered overlap each time it is called.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import java.util.HashSet;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.AnimationOverlap;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaAttachment;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModel;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Per-frame animation data for one entity: its vanilla model, animator, attachment frames and textures,
 * and mirror state, extracted before posing.
 */
public final class VanillaState {

    private final VanillaModel model;
    private final Animator animator;
    @Nullable
    private final ArmatureFrame[] frames;
    @Nullable
    private final ResourceLocation[] textures;
    private final boolean mirrored;
    /**
     * Filled lazily by overlappingParts and never refreshed for this state.
     */
    @Nullable
    private Set<String> external;

    public VanillaState(VanillaModel model, Animator animator,
                        @Nullable ArmatureFrame[] frames,
                        @Nullable ResourceLocation[] textures,
                        boolean mirrored
    ) {
        this.model = model;
        this.animator = animator;
        this.frames = frames;
        this.textures = textures;
        this.mirrored = mirrored;
    }

    public boolean mirrored() {
        return this.mirrored;
    }

    public VanillaModel model() {
        return this.model;
    }

    public Animator animator() {
        return this.animator;
    }

    @Nullable
    public ArmatureFrame[] frames() {
        return this.frames;
    }

    @Nullable
    public ResourceLocation[] textures() {
        return this.textures;
    }

    @Nullable
    public ArmatureFrame frame(int index) {
        // An index at or past the end, or a null array, gives null.
        return this.frames != null && index < this.frames.length ? this.frames[index] : null;
    }

    public VanillaAttachment attachment(int index) {
        // The index must be within the model's attachment list.
        return this.model.attachments().get(index);
    }

    Set<String> overlappingParts(LivingEntity entity) {
        // The first call builds the set, and later calls return it whatever entity is passed.
        // Names are normalized so they match the binding names used in afterPose.
        if (this.external == null) {
            Set<String> parts = new HashSet<>();
            for (AnimationOverlap overlap : VanillaModels.overlaps()) {
                for (String part : overlap.overlappingParts(entity)) {
                    parts.add(ModelParts.normalize(part));
                }
            }
            this.external = parts;
        }
        return this.external;
    }

    /**
     * Drawing is skipped when any registered overlap asks for it, and the answer is not cached.
     */
    static boolean skipped(LivingEntity entity) {
        for (AnimationOverlap overlap : VanillaModels.overlaps()) {
            if (overlap.skipsDraw(entity)) return true;
        }
        return false;
    }

}
