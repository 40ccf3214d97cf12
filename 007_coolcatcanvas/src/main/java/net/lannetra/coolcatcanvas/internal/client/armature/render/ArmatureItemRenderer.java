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
 * Renders an item as an armature instead of a baked model, when the item's model
 * definition asks for one.
 *
 * <p>An item is drawn as an armature when its model definition in the resource
 * pack carries a {@value #KEY} entry. The entry names the armature and may name an
 * animation to loop and a texture to use:
 *
 * <pre>{@code
 * "coolcatcanvas:armature": { "armature": "example:my_gun", "animation": "fire" }
 * }</pre>
 *
 * Optional fields shift and scale the model:
 * {@code "translation"} and {@code "scale"} each take a number for the same
 * value on all three axes, or an array of three:
 *
 * <pre>{@code
 * "coolcatcanvas:armature": {
 *     "armature": "example:my_gun",
 *     "scale": [ 0.5, 0.5, 0.5 ],
 *     "translation": [ 0.0, -0.5, 0.0 ]
 * }
 * }</pre>
 *
 * <p>The animation is played when an instance is created, before any setup
 * registered through {@link ArmatureItems} runs on it.
 */
public final class ArmatureItemRenderer {
    /** The model-definition key. */
    public static final String KEY = "coolcatcanvas:armature";

    /**
     * Per-item cache. An empty Optional records that the item's model asks for no armature or
     * could not be read, so each model file is parsed once until reload() clears the map.
     */
    private static final Map<Item, Optional<ArmatureItemRenderer>> BY_ITEM = new ConcurrentHashMap<>();

    private final Armature armature;
    private final @Nullable Motion animation;
    private final @Nullable ResourceLocation texture;
    private final Vector3f translation;
    private final Vector3f scale;

    private ArmatureItemRenderer(Armature armature, @Nullable Motion animation, @Nullable ResourceLocation texture,
                                 Vector3f translation, Vector3f scale) {
        this.armature = armature;
        this.animation = animation;
        this.texture = texture;
        this.translation = translation;
        this.scale = scale;
    }

    /** Forgets every recorded item. Call on resource reload. */
    public static void reload() {
        BY_ITEM.clear();
    }

    /** Draws {@code stack} as an armature if its model asks so, returns whether it did. */
    public static boolean render(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers,
                                 int light, int overlay) {
        if (stack.isEmpty()) return false;
        // A failed read is cached like any other result, so it is not retried and not logged again
        // until the next reload.
        Optional<ArmatureItemRenderer> renderer = BY_ITEM.computeIfAbsent(stack.getItem(), ArmatureItemRenderer::read);
        if (renderer.isEmpty()) return false;

        renderer.get().draw(stack, poseStack, buffers, light, overlay);
        return true;
    }

    private void draw(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        Consumer<Animator> setup = ArmatureItems.setup(stack.getItem());
        // The callback runs only when the instance is first created. The animation starts before
        // the registered setup, so the setup sees it already playing and can change it.
        Animator animator = ArmatureInstances.get(stack, armature, created -> {
            if (animation != null) created.play(animation);
            if (setup != null) setup.accept(created);
        });

        // The placement uses the same (0.5, 0, 0.5) offset as the pose below, so the animator and
        // the drawn model agree on where the model sits.
        ArmatureFrame frame = animator.update(GameClock.seconds(), 0f, placement(armature.get()));

        poseStack.pushPose();
        poseStack.translate(this.translation.x, this.translation.y, this.translation.z);
        poseStack.scale(this.scale.x, this.scale.y, this.scale.z);
        // This runs after translation and scale, so the offset is scaled too. With a scale of 0.5
        // it moves the model by 0.25.
        poseStack.translate(0.5f, 0f, 0.5f);

        // Copied into a local so the lambda captures a fixed value. The texture replaces only slot
        // 0; every other slot gets null.
        ResourceLocation texture = this.texture;
        ArmatureDraw.submit(frame, poseStack, buffers,
                ArmatureDraw.Style.lit(light).overlay(overlay).foil(stack.hasFoil())
                        .texture(texture == null ? null : slot -> slot == 0 ? texture : null));

        poseStack.popPose();
    }

    /**
     * The armature's {@link ArmatureDraw#modelTransform model transform}, under the
     * offset the item is drawn with.
     */
    private static Matrix4f placement(BakedArmature armature) {
        // The offset comes first, so it applies after the model transform. This matches the order
        // of the pose operations in draw.
        return new Matrix4f().translation(0.5f, 0f, 0.5f).mul(ArmatureDraw.modelTransform(armature));
    }

    private static Optional<ArmatureItemRenderer> read(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // For example, minecraft:stick becomes minecraft:models/item/stick.json.
        ResourceLocation file = id.withPath(path -> "models/item/" + path + ".json");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
        if (resource.isEmpty()) return Optional.empty();

        try (Reader reader = resource.get().openAsReader()) {
            JsonElement json = JsonParser.parseReader(reader);
            // A model that is not an object, or has no armature entry, is cached as a plain item.
            if (!json.isJsonObject() || !json.getAsJsonObject().has(KEY)) return Optional.empty();

            JsonObject spec = json.getAsJsonObject().getAsJsonObject(KEY);
            // A missing or mistyped field throws. The exception is caught below, logged, and the
            // item is cached as not an armature.
            Armature armature = Armature.of(ResourceLocation.parse(spec.get("armature").getAsString()));
            Motion animation = spec.has("animation") ? Motion.loop(spec.get("animation").getAsString()) : null;
            ResourceLocation texture = spec.has("texture") ? ResourceLocation.parse(spec.get("texture").getAsString()) : null;
            return Optional.of(new ArmatureItemRenderer(armature, animation, texture,
                    vector(spec, "translation", 0f), vector(spec, "scale", 1f)));
        } catch (Exception exception) {
            CoolCatCanvas.LOGGER.error("Couldn't read the armature of item model {}", file, exception);
            return Optional.empty();
        }
    }

    /** A number reads as the same value on all three axes, an array as one value per axis. */
    private static Vector3f vector(JsonObject spec, String key, float fallback) {
        // The fallbacks are 0 for translation and 1 for scale.
        if (!spec.has(key)) return new Vector3f(fallback);
        JsonElement value = spec.get(key);
        if (value.isJsonPrimitive()) return new Vector3f(value.getAsFloat());
        JsonArray array = value.getAsJsonArray();
        // Fewer than three elements throws, which read() reports. Any elements after the third are
        // ignored.
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
}
