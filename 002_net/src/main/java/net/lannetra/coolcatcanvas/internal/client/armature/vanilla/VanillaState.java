/*
 * Holds the per-entity render data for one vanilla model: its animator, optional per-layer frame
 * and texture arrays, and a mirror flag. It also asks every registered overlap source which model
 * parts they claim, normalizes those names and caches the set on first use. A static check reports
 * whether any overlap source wants the draw skipped.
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
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The render state behind one rendered entity of one {@link VanillaModel}: its
 * animator, any frame set swapped onto the model, any texture swapped into it,
 * and the cached overlap data.
 */
public final class VanillaState {

    private final VanillaModel model;
    private final Animator animator;
    @Nullable private final ArmatureFrame[] frames;
    @Nullable private final ResourceLocation[] textures;
    private final boolean mirrored;
    /**
     * Lazily filled by overlappingParts; stays null until that method's first call.
     */
    @Nullable private Set<String> external;

    public VanillaState(VanillaModel model, Animator animator, @Nullable ArmatureFrame[] frames,
                        @Nullable ResourceLocation[] textures, boolean mirrored) {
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

    /** The frame set for layer {@code layer}, or {@code null} when there is none for it. */
    @Nullable
    public ArmatureFrame frame(int layer) {
        // A missing array or a layer at or past its end gives null; with two frames, layer 2
        // yields null instead of throwing.
        return this.frames != null && layer < this.frames.length ? this.frames[layer] : null;
    }

    /** The model's attachment at {@code index}. */
    public VanillaAttachment attachment(int index) {
        return this.model.attachments().get(index);
    }

    Set<String> overlappingParts(LivingEntityRenderState state) {
        // The set is built once from the state given on the first call, and later calls return it
        // unchanged whatever state they pass.
        if (this.external == null) {
            Set<String> parts = new HashSet<>();
            for (AnimationOverlap animator : VanillaModels.overlaps()) {
                for (String part : animator.overlappingParts(state)) {
                    // Names are normalized before insertion, so two sources reporting spellings
                    // that normalize alike add only one entry.
                    parts.add(ModelParts.normalize(part));
                }
            }
            this.external = parts;
        }
        return this.external;
    }

    static boolean skipped(LivingEntityRenderState state) {
        // Returns on the first source that skips, so later sources are not asked; with no sources
        // registered, the result is false.
        for (AnimationOverlap animator : VanillaModels.overlaps()) {
            if (animator.skipsDraw(state)) {
                return true;
            }
        }
        return false;
    }
}
