/*
 * Draws items whose model JSON carries an armature spec under KEY. The first render of an item
 * reads and parses its model file, and the result is cached per item, including an empty result
 * for items without a spec or with a broken one. Each later render takes an animator for the stack
 * from ArmatureInstances, updates it with the game clock, and submits the frame with the spec's
 * translation, scale and texture. reload() empties the cache so every model is read again.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws armature items: the armature is named in the item's own model —
 *
 * <pre>{@code
 * "coolcatcanvas:armature": {
 *   "armature": "mymod:sword",
 *   "animation": "mymod:sword/idle",
 *   "texture": "mymod:textures/item/sword.png",
 *   "translation": [0, 0, 0],
 *   "scale": 1.0
 * }
 * }</pre>
 *
 * "translation" and "scale" take either three numbers or a single one for all axes.
 */
public final class ArmatureItemRenderer {

    /**
     * The top-level key of the item model JSON whose object holds the spec; read() treats a model
     * without it as a non-armature item.
     */
    public static final String KEY = "coolcatcanvas:armature";

    /** Per item, `Optional.empty()` for the items that are not armature ones. */
    private static final Map<class_1792, Optional<ArmatureItemRenderer>> BY_ITEM = new ConcurrentHashMap<>();

    private final Armature armature;
    /**
     * Null when the spec has no "animation"; the instance then only gets the registered setup, if
     * there is one.
     */
    @Nullable
    private final Motion animation;
    /**
     * Null leaves texturing to ArmatureDraw, because draw passes a null texture function.
     */
    @Nullable
    private final class_2960 texture;
    /**
     * Defaults to (0, 0, 0) and is applied before the scale, so it is never scaled.
     */
    private final Vector3f translation;
    private final Vector3f scale;

    private ArmatureItemRenderer(Armature armature, @Nullable Motion animation, @Nullable class_2960 texture,
            Vector3f translation, Vector3f scale) {
        this.armature = armature;
        this.animation = animation;
        this.texture = texture;
        this.translation = translation;
        this.scale = scale;
    }

    /**
     * Drops every cached result, including the empty ones, so each item's model file is read again
     * on its next render.
     */
    public static void reload() {
        BY_ITEM.clear();
    }

    /** @return whether the stack is an armature item and has been taken care of */
    public static boolean render(class_1799 stack, class_4587 poseStack, class_4597 buffers, int light, int overlay) {
        if (stack.method_7960()) return false;
        // computeIfAbsent caches an absent or unreadable spec as Optional.empty(), so each item's
        // model file is read at most once between reloads.
        Optional<ArmatureItemRenderer> renderer = BY_ITEM.computeIfAbsent(stack.method_7909(), ArmatureItemRenderer::read);
        if (renderer.isEmpty()) return false;
        renderer.get().draw(stack, poseStack, buffers, light, overlay);
        return true;
    }

    private void draw(class_1799 stack, class_4587 poseStack, class_4597 buffers, int light, int overlay) {
        // The declared animation starts first, then the item's registered setup runs.
        Consumer<Animator> setup = ArmatureItems.setup(stack.method_7909());
        // Both steps are optional; when neither the animation nor the setup exists, the instance
        // starts with nothing playing.
        Animator animator = ArmatureInstances.get(stack, armature, instance -> {
            if (animation != null) instance.play(animation);
            if (setup != null) setup.accept(instance);
        });
        ArmatureFrame frame = animator.update(GameClock.seconds(), 0F, placement(armature.get()));

        // The push here and the pop below leave the caller's pose stack as it was.
        poseStack.method_22903();
        poseStack.method_46416(translation.x, translation.y, translation.z);
        poseStack.method_22905(scale.x, scale.y, scale.z);
        // Because this comes after the scale, the centering offset is scaled too: with a scale of
        // 2 it moves by (1, 0, 1) in the caller's units.
        poseStack.method_46416(0.5F, 0.0F, 0.5F); // to the middle of the block, like the item's model
        class_2960 texture = this.texture;
        // The texture function returns the declared texture for slot 0 and null for every other
        // slot; with no declared texture the function itself is null.
        ArmatureDraw.submit(frame, poseStack, buffers,
                ArmatureDraw.Style.lit(light).overlay(overlay).foil(stack.method_7958())
                        .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        poseStack.method_22909();
    }

    private static Matrix4f placement(BakedArmature armature) {
        // The model transform is applied first and the (0.5, 0, 0.5) shift after it.
        return new Matrix4f().translation(0.5F, 0.0F, 0.5F).mul(ArmatureDraw.modelTransform(armature));
    }

    private static Optional<ArmatureItemRenderer> read(class_1792 item) {
        class_2960 id = class_7923.field_41178.method_10221(item);
        // An item with id mymod:sword maps to mymod:models/item/sword.json.
        class_2960 file = id.method_45134(path -> "models/item/" + path + ".json");
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(file);
        // A model with no resource is cached as empty without being logged.
        if (resource.isEmpty()) return Optional.empty();
        try (Reader reader = resource.get().method_43039()) {
            JsonElement json = JsonParser.parseReader(reader);
            if (!json.isJsonObject() || !json.getAsJsonObject().has(KEY)) return Optional.empty();
            JsonObject spec = json.getAsJsonObject().getAsJsonObject(KEY);

            // "armature" is required; if it is missing, get() returns null, and the exception that
            // follows is caught below.
            Armature armature = Armature.of(class_2960.method_60654(spec.get("armature").getAsString()));
            // The declared animation is always made with Motion.loop.
            Motion animation = spec.has("animation") ? Motion.loop(spec.get("animation").getAsString()) : null;
            class_2960 texture = spec.has("texture")
                    ? class_2960.method_60654(spec.get("texture").getAsString()) : null;
            return Optional.of(new ArmatureItemRenderer(armature, animation, texture,
                    vector(spec, "translation", 0F), vector(spec, "scale", 1F)));
        } catch (Exception e) {
            CoolCatCanvas.LOGGER.error("Couldn't read the armature of item model {}", file, e);
            return Optional.empty();
        }
    }

    private static Vector3f vector(JsonObject spec, String key, float fallback) {
        // A single number fills all three axes, so "scale": 2 gives (2, 2, 2); an array needs at
        // least three elements and ignores any beyond them.
        if (!spec.has(key)) return new Vector3f(fallback);
        JsonElement value = spec.get(key);
        if (value.isJsonPrimitive()) return new Vector3f(value.getAsFloat());
        JsonArray array = value.getAsJsonArray();
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
}
