/*
 * Maps each item to an optional renderer built once from that item's model JSON, then draws
 * matching stacks as animated armatures. render looks the item up in BY_ITEM and builds the entry
 * with read on first use. read turns the model file's section into an armature, a looping motion,
 * a texture override, a translation and a scale. draw fetches the stack's animator, advances it by
 * the game clock, and submits the frame under a pushed pose. reload clears the cache so that later
 * calls read the model files again.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.Reader;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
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
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws items as animated armatures. A {@code models/item/<path>.json}
 * model file opts in with a {@code coolcatcanvas:armature} section naming
 * the skeleton, an optional {@code animation} to play, an optional
 * {@code texture} that replaces the model's own, and optional
 * {@code translation} and {@code scale}.
 */
public final class ArmatureItemRenderer {
    /**
     * The model-file section that opts an item in.
     */
    public static final String KEY = "coolcatcanvas:armature";

    /**
     * A miss is cached as Optional.empty() as well, so an item without the section, or whose file
     * failed to parse, is not read again on every frame. computeIfAbsent on the concurrent map
     * applies read at most once per item until reload clears the map.
     */
    private static final Map<Item, Optional<ArmatureItemRenderer>> BY_ITEM = new ConcurrentHashMap<>();

    private final Armature armature;
    @Nullable
    private final Motion animation;
    @Nullable
    private final ResourceLocation texture;
    /**
     * Translation and scale are applied before the half-block shift in draw. vector gives them
     * defaults of 0 and 1 on every axis.
     */
    private final Vector3f translation;
    private final Vector3f scale;

    private ArmatureItemRenderer(Armature armature, @Nullable Motion animation,
                                 @Nullable ResourceLocation texture, Vector3f translation, Vector3f scale) {
        this.armature = armature;
        this.animation = animation;
        this.texture = texture;
        this.translation = translation;
        this.scale = scale;
    }

    /** Drops the cached per-item mappings. */
    public static void reload() {
        BY_ITEM.clear();
    }

    /**
     * Draws {@code stack} as an animated armature when its model file
     * declares one; returns whether it did.
     */
    public static boolean render(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        // Returns false before touching the cache whenever m_41619_ holds for the stack.
        if (stack.m_41619_()) {
            return false;
        }
        Optional<ArmatureItemRenderer> renderer = BY_ITEM.computeIfAbsent(stack.m_41720_(), ArmatureItemRenderer::read);
        if (renderer.isEmpty()) {
            return false;
        }
        renderer.get().draw(stack, poseStack, buffers, light, overlay);
        return true;
    }

    private void draw(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        // The setup consumer and the declared animation are applied inside the callback given to
        // ArmatureInstances.get, which receives the animator as created. The animation plays first
        // and the item's setup runs after it, so setup acts on an animator that is already
        // playing.
        Consumer<Animator> setup = ArmatureItems.setup(stack.m_41720_());
        Animator animator = ArmatureInstances.get(stack, armature, created -> {
            if (animation != null) {
                created.play(animation);
            }
            if (setup != null) {
                setup.accept(created);
            }
        });
        // Time comes from GameClock.seconds() as an absolute value, the second argument is passed
        // as 0, and placement supplies the root matrix.
        ArmatureFrame frame = animator.update(GameClock.seconds(), 0.0F, placement(armature.get()));

        // This push is matched by the pop after submit, so the caller's pose is unchanged
        // afterwards. The order is translation, then scale, then the shift, so the shift is
        // scaled. For example, scale 2 moves the shift to (1, 0, 1) in the caller's units, added
        // to the translation.
        poseStack.m_85836_();
        poseStack.m_252880_(translation.x, translation.y, translation.z);
        poseStack.m_85841_(scale.x, scale.y, scale.z);
        // Shift to the middle of the item's block space
        poseStack.m_252880_(0.5F, 0.0F, 0.5F);
        // Copied to a local so the lambda can capture it. The function maps slot 0 to the override
        // and every other slot to null; with no override, null is passed instead of a function.
        ResourceLocation texture = this.texture;
        ArmatureDraw.submit(frame, poseStack, buffers,
                ArmatureDraw.Style.lit(light).overlay(overlay).foil(stack.m_41790_())
                        .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        poseStack.m_85849_();
    }

    /**
     * The result is the product T·M, so a point gets the baked model transform first and is then
     * moved half a block in x and z.
     */
    private static Matrix4f placement(BakedArmature armature) {
        return new Matrix4f()
                .translation(0.5F, 0.0F, 0.5F)
                .mul(ArmatureDraw.modelTransform(armature));
    }

    private static Optional<ArmatureItemRenderer> read(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        // The id's path s becomes models/item/s.json; for example, a path of wand reads
        // models/item/wand.json.
        ResourceLocation file = id.m_247266_(s -> "models/item/" + s + ".json");
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(file);
        // With no model file there is no armature, and the empty result is cached.
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (Reader reader = resource.get().m_215508_()) {
            JsonElement json = JsonParser.parseReader(reader);
            // A file that is not a JSON object, or that lacks the KEY section, also gives an empty
            // result, without logging.
            if (!json.isJsonObject() || !json.getAsJsonObject().has(KEY)) {
                return Optional.empty();
            }
            JsonObject spec = json.getAsJsonObject().getAsJsonObject(KEY);
            // armature is the one required entry: if it is missing, get returns null and the call
            // on it throws, which falls to the catch. animation, texture, translation and scale
            // are optional.
            Armature armature = Armature.of(new ResourceLocation(spec.get("armature").getAsString()));
            Motion animation = spec.has("animation") ? Motion.loop(spec.get("animation").getAsString()) : null;
            ResourceLocation texture = spec.has("texture") ? new ResourceLocation(spec.get("texture").getAsString()) : null;
            return Optional.of(new ArmatureItemRenderer(armature, animation, texture,
                    vector(spec, "translation", 0.0F), vector(spec, "scale", 1.0F)));
        } catch (Exception e) {
            CoolCatCanvas.LOGGER.error("Couldn't read the armature of item model {}", file, e);
            return Optional.empty();
        }
    }

    /**
     * A three-component vector that may be one number or a three-number
     * array, defaulting every axis to the given value.
     */
    private static Vector3f vector(JsonObject spec, String key, float fallback) {
        if (!spec.has(key)) {
            return new Vector3f(fallback);
        }
        JsonElement value = spec.get(key);
        // A single number fills all three axes, so "scale": 2 gives (2, 2, 2).
        if (value.isJsonPrimitive()) {
            return new Vector3f(value.getAsFloat());
        }
        // An array supplies its first three entries. A shorter array, or any other non-primitive,
        // throws here, and read logs it.
        JsonArray array = value.getAsJsonArray();
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
}
