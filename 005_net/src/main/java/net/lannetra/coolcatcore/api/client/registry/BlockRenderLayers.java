/*
 * Assigns a render layer to a block by handing the block supplier and layer to the platform's
 * client services, without calling the supplier here.
 */
package net.lannetra.coolcatcore.api.client.registry;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;

public final class BlockRenderLayers {
    private BlockRenderLayers() {
    }

    public static void register(Supplier<? extends Block> block, RenderType layer) {
        ClientServices.get().registerBlockRenderLayer(block, layer);
    }
}
