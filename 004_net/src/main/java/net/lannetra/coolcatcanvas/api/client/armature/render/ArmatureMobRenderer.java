package net.lannetra.coolcatcanvas.api.client.armature.render;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_583;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * An entity renderer that draws a model {@link Armature} instead of a class_583.
 *
 * <p>Extends {@link class_922}, so shadows, nameplates and everything a living-entity renderer
 * provides still work; a blank {@link class_583} satisfies the renderer's own type, while all the
 * actual drawing is driven from the renderer's hooks:</p>
 * <ul>
 *   <li>{@link #method_4042} is where the armature is drawn (in the entity's mirrored model
 *       space);</li>
 *   <li>{@link #method_3931} picks the per-entity texture, else the armature's first texture;</li>
 *   <li>{@link #method_24302} returns {@code null}, so no vanilla model render type is used.</li>
 * </ul>
 * <p>Per mob instance it keeps an {@link Animator}, and adds a few conveniences:</p>
 * <ul>
 *   <li>{@link #texture(Function)}              - pick the skin per instance from the entity;</li>
 *   <li>{@link #animate(Consumer)}              - add an animation setup (stacks);</li>
 *   <li>{@link #attach(String, ArmatureAttachment)} - draw a parented model at a socket point,
 *       following it as the mob animates;</li>
 *   <li>{@link #holdItem(String, class_1304)}   - draw an equipped item at a socket point;</li>
 *   <li>{@link #socket(ItemSocket)}             - a fully-specified item attachment (stack, offset,
 *       rotation, scale);</li>
 *   <li>{@link #tint(Tint)} / {@link #translucent(Translucency)} - recolor or make transparent;</li>
 *   <li>{@link #glow(GlowStrength)}             - drive the glow strength by entity state;</li>
 *   <li>{@link #armature(Function)}              - swap the model per entity.</li>
 * </ul>
 *
 * <p>Each frame, the renderer extracts the input data into a {@link State}, advances the
 * per-instance {@link Animator}, computes a sampled {@link ArmatureFrame}, and submits from that
 * frame.</p>
 */
public class ArmatureMobRenderer<T extends class_1309> extends class_922<T, ArmatureMobRenderer.LayerModel<T>> {
    /**
     * Renderer-wide configuration: the default armature, animation setups, texture and armature
     * pickers, scale and attachments.
     */
    private final ArmatureRenderSettings<T> settings;
    /**
     * One State object is reused for every entity this renderer draws, so each extractRenderState
     * call overwrites all of its fields.
     */
    private final State state = new State();

    /**
     * Set only while method_4054 runs, so the method_4042 hook (which gets no state parameter) can
     * reach this frame's input; null otherwise.
     */
    @Nullable private State drawing;
    @Nullable private class_4597 drawingBuffers;

    private @Nullable GlowStrength<T> glow;
    private @Nullable Tint<T> tint;
    private @Nullable Translucency<T> translucent;

    /**
     * Kept in registration order; State.items is filled in the same order, so index i of both
     * lists refers to the same socket.
     */
    private final List<ItemSocket<T>> sockets = new ArrayList<>();

    private boolean deathFlip = true;

    public ArmatureMobRenderer(class_5617.class_5618 context, Armature armature, float shadowRadius) {
        super(context, new LayerModel<>(), shadowRadius);
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /**
     * Build a {@link class_5617 renderer provider} that constructs an {@link ArmatureMobRenderer},
     * configures it via {@code configure}, and returns it.
     *
     * @param armature     the armature to draw
     * @param shadowRadius the entity shadow radius (as for {@link class_922})
     * @param configure    fluent setup applied to the new renderer instance
     */
    public static <T extends class_1309> class_5617<T> of(Armature armature, float shadowRadius, Consumer<ArmatureMobRenderer<T>> configure) {
        return (context) -> {
            ArmatureMobRenderer<T> renderer = new ArmatureMobRenderer<>(context, armature, shadowRadius);
            configure.accept(renderer);
            return renderer;
        };
    }

    /** {@link #of(Armature, float, Consumer)} with no extra configuration. */
    public static <T extends class_1309> class_5617<T> of(Armature armature, float shadowRadius) {
        return of(armature, shadowRadius, renderer -> {});
    }

    /** The default armature this renderer draws when no {@link #armature(Function) picker} is set. */
    public Armature armature() {
        return settings.armature;
    }

    // --- configuration ------------------------------------------------------------------------

    /**
     * Queue one animation setup applied to the animator of each instance of this mob type.
     * Multiple calls stack in registration order.
     */
    public ArmatureMobRenderer<T> animate(Consumer<Animator> setup) {
        settings.setups.add(setup);
        return this;
    }

    /**
     * Pick the skin to draw per entity instance. Return {@code null} for this frame to keep drawing
     * the armature's own first texture.
     */
    public ArmatureMobRenderer<T> texture(Function<T, @Nullable class_2960> texture) {
        settings.texture = texture;
        return this;
    }

    /**
     * Pick the {@link Armature} to draw per entity instance - swap the model (not just the skin) on
     * the fly. The returned rig is drawn instead of the constructor armature; return {@code null}
     * for that frame to keep the default.
     */
    public ArmatureMobRenderer<T> armature(Function<T, @Nullable Armature> pick) {
        settings.picker = pick;
        return this;
    }

    /**
     * Return the packed A8R8G8B8 color that should tint each entity draw; {@code -1} means
     * "no color change".
     */
    public ArmatureMobRenderer<T> tint(Tint<T> tint) {
        this.tint = tint;
        return this;
    }

    /** Enable the translucent armature layer when the predicate returns {@code true} for an entity. */
    public ArmatureMobRenderer<T> translucent(Translucency<T> translucent) {
        this.translucent = translucent;
        return this;
    }

    /** Multiply every armature's size for this renderer; combines with an entity's own scale. */
    public ArmatureMobRenderer<T> scale(float scale) {
        settings.scale = scale;
        return this;
    }

    /** Whether to turn the model on its side while a mob is dying (the default). */
    public ArmatureMobRenderer<T> deathFlip(boolean flip) {
        this.deathFlip = flip;
        return this;
    }

    /** Parent a model to a point on the main armature, following it as the mob animates. */
    public ArmatureMobRenderer<T> attach(String point, ArmatureAttachment attachment) {
        settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment));
        return this;
    }

    /**
     * Hold an equipped item at a rig point. The off-hand slot uses the left-hand display context,
     * any other slot the right-hand one. Sugar over {@link #socket} with the held-item basis.
     */
    public ArmatureMobRenderer<T> holdItem(String point, class_1304 slot) {
        class_811 display = slot == class_1304.field_6171
                ? class_811.field_4323 : class_811.field_4320;
        return socket(new ItemSocket<>(point, entity -> entity.method_6118(slot), display).held());
    }

    /**
     * Draw an item at a rig point. The stack is sampled per instance each frame, so held items,
     * worn armor and switched loadouts follow the entity.
     */
    public ArmatureMobRenderer<T> socket(ItemSocket<T> socket) {
        this.sockets.add(socket);
        return this;
    }

    /** Map entity state to the glow strength of the armature draw. */
    public ArmatureMobRenderer<T> glow(GlowStrength<T> glow) {
        this.glow = glow;
        return this;
    }

    /**
     * Per-entity hook on top of the {@link #animate animation setups}: applied after the queued
     * setups when the entity's animator is set up. Mods that own the renderer can override this
     * instead of calling {@link #animate}.
     */
    protected void setupAnimator(Animator animator, T entity) {}

    public State createRenderState() {
        return this.state;
    }

    /**
     * Fills every State field from the entity for this frame and advances the entity's animator;
     * lightCoords is the only field left for the caller to set.
     */
    public void extractRenderState(T entity, State state, float partialTicks) {
        state.x = class_3532.method_16436(partialTicks, entity.field_6014, entity.method_23317());
        state.y = class_3532.method_16436(partialTicks, entity.field_6036, entity.method_23318());
        state.z = class_3532.method_16436(partialTicks, entity.field_5969, entity.method_23321());
        state.bodyRot = class_3532.method_17821(partialTicks, entity.field_6220, entity.field_6283);
        state.scale = entity.method_55693();
        state.partialTicks = partialTicks;
        class_310 minecraft = class_310.method_1551();
        state.bodyVisible = method_4056(entity);
        state.isInvisibleToPlayer = minecraft.field_1724 != null && entity.method_5756(minecraft.field_1724);
        state.appearsGlowing = minecraft.method_27022(entity);
        state.overlayCoords = method_23622(entity, method_23185(entity, partialTicks));
        Armature drawn = settings.armatureFor(entity);
        // The animator is looked up per entity and per drawn armature; setupAnimator runs after
        // the renderer's shared setups.
        Animator animator = settings.animator(entity, drawn, a -> setupAnimator(a, entity));
        BakedArmature armature = drawn.get();
        // Combined size: entity scale times renderer scale, e.g. 1.5 × 0.5 = 0.75.
        float scale = entity.method_55693() * settings.scale;
        // JOML post-multiplies, so an armature-space point gets the model transform first, then
        // the scale, the yaw and the translation. Yaw is degrees to radians, e.g. bodyRot 90 gives
        // (180 - 90) · π/180 = π/2.
        Matrix4f modelToWorld = new Matrix4f()
                .translation((float) state.x, (float) state.y, (float) state.z)
                .rotateY((180.0F - state.bodyRot) * ((float) Math.PI / 180.0F))
                .scale(scale)
                .mul(ArmatureDraw.modelTransform(armature));
        state.frame = animator.update(GameClock.seconds(), partialTicks, modelToWorld);
        state.texture = settings.texture != null ? settings.texture.apply(entity) : null;
        // Only the renderer's own scale goes here; method_4042 applies it on top of the pose stack
        // it receives.
        state.modelScale = settings.scale;
        // Without a hook, glow is 1, tint is -1 ("no color change") and translucency is off.
        state.glow = glow != null ? glow.strength(entity, partialTicks) : 1.0F;
        state.tint = tint != null ? tint.argb(entity, partialTicks) : -1;
        state.translucent = translucent != null && translucent.translucent(entity, partialTicks);
        state.seed = entity.method_5628();
        // Cleared because the State is reused; otherwise stacks from the previous entity would
        // remain.
        state.items.clear();
        for (ItemSocket<T> socket : sockets) state.items.add(socket.stack().apply(entity));
    }

    @Override
    public class_2960 method_3931(T entity) {
        // Same fallback as the drawn texture: a null pick falls back to texture 0 of the armature
        // picked for this entity.
        class_2960 texture = settings.texture != null ? settings.texture.apply(entity) : null;
        return texture != null ? texture : settings.armatureFor(entity).get().texture(0);
    }

    protected float method_4039(T entity) {
        // 0 turns off the sideways death rotation.
        return this.deathFlip ? 90.0F : 0.0F;
    }

    @Override
    public boolean method_3933(T entity, class_4604 frustum, double camX, double camY, double camZ) {
        // The enlarged box is only tried when the normal body-box test fails.
        if (super.method_3933(entity, frustum, camX, camY, camZ)) return true;
        return entity.method_5727(camX, camY, camZ)
                && frustum.method_23093(getBoundingBoxForCulling(entity));
    }

    /**
     * The box handed to {@link class_4604} when the entity-body cull fails - inflated to the
     * armature's real envelope, so parts reaching outside the body box keep the entity visible
     * while the body box leaves the view. Uses the armature currently picked for the entity.
     */
    protected class_238 getBoundingBoxForCulling(T entity) {
        class_238 box = entity.method_5830();
        BakedArmature armature = settings.armatureFor(entity).get();
        if (armature.isEmpty()) return box;
        class_238 local = armature.bounds();
        // Bounds are divided by 16 and multiplied by both scales. Example: armature scale 1,
        // renderer and entity scale 1 gives 1/16, so a bound of 32 becomes 2.
        float scale = armature.scale() / 16.0F * settings.scale * entity.method_55693();
        // The horizontal radius is the largest absolute X or Z bound, so the box covers the
        // armature whatever the body yaw; vertical extent uses the bounds directly.
        double r = Math.max(Math.max(Math.abs(local.field_1323), Math.abs(local.field_1320)),
                Math.max(Math.abs(local.field_1321), Math.abs(local.field_1324))) * scale;
        class_238 extent = new class_238(
                entity.method_23317() - r, entity.method_23318() + local.field_1322 * scale, entity.method_23321() - r,
                entity.method_23317() + r, entity.method_23318() + local.field_1325 * scale, entity.method_23321() + r);
        return box.method_991(extent);
    }

    @Override
    public void method_4054(T entity, float entityYaw, float partialTicks, class_4587 poseStack,
                            class_4597 buffers, int light) {
        // The state must be extracted before super.method_4054, because the drawing hook reads it
        // during that call.
        State state = createRenderState();
        extractRenderState(entity, state, partialTicks);
        state.lightCoords = light;
        this.drawing = state;
        this.drawingBuffers = buffers;
        // The finally block clears the frame references even if drawing throws, so a later hook
        // call cannot reuse stale state or buffers.
        try {
            super.method_4054(entity, entityYaw, partialTicks, poseStack, buffers, light);
        } finally {
            this.drawing = null;
            this.drawingBuffers = null;
        }
    }

    protected @Nullable class_1921 method_24302(T entity, boolean showBody, boolean translucent, boolean glowing) {
        // Returning null means no vanilla model render type is used; all drawing goes through
        // method_4042.
        return null;
    }

    /** Draw the armature in the entity's model space, scaled by the renderer's scale and mirrored. */
    @Override
    protected void method_4042(T entity, class_4587 poseStack, float partialTicks) {
        // Super runs first so its transforms are in place before the armature is drawn.
        super.method_4042(entity, poseStack, partialTicks);
        State state = this.drawing;
        class_4597 buffers = this.drawingBuffers;
        // Returns without drawing when the hook is called outside method_4054.
        if (state == null || buffers == null) return;

        // Applied before the push, so this scale stays on the caller's stack after the hook
        // returns.
        poseStack.method_22905(state.modelScale, state.modelScale, state.modelScale);
        poseStack.method_22903();
        // Flips X and Y so the armature draws upright inside the mirrored model space.
        poseStack.method_22905(-1.0F, -1.0F, 1.0F);
        submit(state, poseStack, buffers, field_4676.field_4686);
        poseStack.method_22909();
    }

    public void submit(State state, class_4587 poseStack, class_4597 buffers, class_4184 camera) {
        boolean bodyVisible = state.bodyVisible;
        // Ghost: the body is hidden, but this viewer may still see the entity.
        boolean ghost = !bodyVisible && !state.isInvisibleToPlayer;
        // Nothing is drawn without a sampled frame, or when the body is hidden from this viewer
        // and the entity is not glowing.
        if (state.frame == null || !(bodyVisible || ghost || state.appearsGlowing)) return;

        class_2960 texture = state.texture;
        ArmatureDraw.Style style = ArmatureDraw.Style.lit(state.lightCoords)
                .overlay(state.overlayCoords)
                .color(state.tint)
                .glow(state.glow)
                .texture(texture == null ? null : slot -> slot == 0 ? texture : null);
        if (state.translucent) style = style.translucent();
        // A ghost draws white at alpha 0x26 (38 of 255, about 15%), replacing any tint. A hidden,
        // non-ghost body reaches here only when glowing, so only its outline is drawn.
        if (ghost) style = style.ghost().color(0x26FFFFFF);
        else if (!bodyVisible) style = style.outlineOnly();
        ArmatureDraw.submit(state.frame, poseStack, buffers, style);
        // Outline-only draws skip attachments and held items.
        if (!(bodyVisible || ghost)) return;

        settings.submitAttachments(state.frame, poseStack, buffers, state.lightCoords);

        class_310 minecraft = class_310.method_1551();
        // Bounded by both lists, so a size mismatch between sockets and sampled items cannot index
        // past either one.
        for (int i = 0; i < sockets.size() && i < state.items.size(); i++) {
            class_1799 item = state.items.get(i);
            if (item.method_7960()) continue;
            ItemSocket<T> socket = sockets.get(i);
            // Push and pop even when the point is missing, so each socket starts from the same
            // transform.
            poseStack.method_22903();
            if (ArmaturePoints.moveTo(state.frame, socket.point(), poseStack)) {
                socket.transform(poseStack);
                minecraft.method_1480().method_23177(
                        null, item, socket.display(), socket.display() == class_811.field_4323, poseStack,
                        buffers, minecraft.field_1687, state.lightCoords, class_4608.field_21444, state.seed + i);
            }
            poseStack.method_22909();
        }
    }

    /** Vanilla's handheld-item basis, for use inside a model-space socket matrix. */
    static void handTransform(class_4587 poseStack) {
        // Order matters: mirror, then the -90 rotation, then the 180 rotation. Rotations do not
        // commute.
        poseStack.method_22905(-1.0F, -1.0F, 1.0F);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
    }

    @FunctionalInterface
    public interface Tint<T> {
        /** The packed A8R8G8B8 entity tint. */
        int argb(T entity, float partialTicks);
    }

    @FunctionalInterface
    public interface Translucency<T> {
        boolean translucent(T entity, float partialTicks);
    }

    @FunctionalInterface
    public interface GlowStrength<T> {
        float strength(T entity, float partialTicks);
    }

    /** Per-frame render input for an {@link ArmatureMobRenderer}. */
    public static class State {
        @Nullable public ArmatureFrame frame;
        @Nullable public class_2960 texture;
        public double x;
        public double y;
        public double z;
        public float bodyRot;
        public float scale = 1.0F;
        public float partialTicks;
        public int lightCoords;
        public int overlayCoords = class_4608.field_21444;
        public boolean bodyVisible = true;
        public boolean isInvisibleToPlayer;
        public boolean appearsGlowing;
        public float modelScale = 1.0F;
        public float glow = 1.0F;
        public int tint = -1;
        public boolean translucent;
        /**
         * Parallel to the renderer's socket list; empty stacks are skipped when drawing.
         */
        public final List<class_1799> items = new ArrayList<>();
        int seed;
    }

    /** Vanilla requires a class_583 for its entity model slot but the armature draws entirely from the rotation setup hook. */
    public static final class LayerModel<T extends class_1309> extends class_583<T> {
        @Override public void method_2819(T e, float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch) {}
        public void method_2828(class_4587 poseStack, class_4588 buffer, int packedLight, int packedOverlay, int color) {}
    }
}
