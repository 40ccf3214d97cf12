/*
 * After a chunk packet's data is built, removes the block entity entries whose block state
 * BlockViewRegistry hides for the current look.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.Iterator;
import java.util.List;

import net.lannetra.coolcatcore.internal.block.BlockViewRegistry;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientboundLevelChunkPacketData.class)
public abstract class ClientboundLevelChunkPacketDataMixin {

    @Shadow
    @Final
    private List<?> blockEntitiesData;

    @Inject(method = "<init>(Lnet/minecraft/world/level/chunk/LevelChunk;)V", at = @At("RETURN"))
    private void coolcatlib$hideBlockEntities(LevelChunk chunk, CallbackInfo ci) {
        // When buildingFor returns null, nothing is removed and the packet keeps all its entries.
        BlockViewRegistry.Look look = BlockViewRegistry.buildingFor();
        if (look == null) {
            return;
        }
        // Walks the data list in step with the chunk's block entities, pairing the nth entry with
        // the nth block entity, so both must come in the same order.
        Iterator<?> datas = this.blockEntitiesData.iterator();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            // Stops once the data list runs out, so a chunk with more block entities than entries
            // does not throw.
            if (!datas.hasNext()) {
                break;
            }
            datas.next();
            if (BlockViewRegistry.hides(look, blockEntity.getBlockState())) {
                // Removing through the iterator after next keeps the later pairs aligned.
                datas.remove();
            }
        }
    }
}
