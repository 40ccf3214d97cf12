/*
 * Maps items to custom renderers in two stages: registrations are held against item suppliers,
 * then moved to an item-keyed map on the first lookup.
 */
package net.lannetra.coolcatcore.api.client.registry;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

@Deprecated
public final class ItemRendererRegistry {
    /**
     * Keyed by supplier, so registering the same supplier again replaces its renderer.
     */
    private static final Map<Supplier<? extends ItemLike>, Renderer> PENDING = new ConcurrentHashMap<>();
    /**
     * If two suppliers yield the same item, the one copied last wins.
     */
    private static final Map<Item, Renderer> RENDERERS = new ConcurrentHashMap<>();

    private ItemRendererRegistry() {
    }

    public static void register(Supplier<? extends ItemLike> item, Renderer renderer) {
        PENDING.put(item, renderer);
    }

    /**
     * Resolves pending registrations on first use, then looks up the renderer.
     */
    @Nullable
    public static Renderer get(Item item) {
        if (!PENDING.isEmpty()) {
            // Suppliers are called only here, so their items must exist by the first lookup.
            PENDING.forEach((supplier, renderer) -> RENDERERS.put(supplier.get().asItem(), renderer));
            PENDING.clear();
        }
        // Null when no renderer was registered for the item.
        return RENDERERS.get(item);
    }

    @FunctionalInterface
    public interface Renderer {
        void render(ItemStack stack, ItemDisplayContext displayType, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay);
    }
}
