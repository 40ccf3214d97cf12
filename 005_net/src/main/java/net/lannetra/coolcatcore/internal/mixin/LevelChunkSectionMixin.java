/*
 * Counts block-state writes on each chunk section and routes the section's network serialization
 * through BlockViewRegistry.statesOf, so both the bytes written and the size reported come from
 * whatever container that call returns for this section. The counter is read through the Tracked
 * interface. Both wrappers pass the same substitute, which keeps the precomputed size in step with
 * the payload actually written.
 */
package net.lannetra.coolcatcore.internal.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.lannetra.coolcatcore.internal.block.BlockViewRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunkSection.class)
public abstract class LevelChunkSectionMixin implements BlockViewRegistry.Tracked {
    @Unique
    private int coolcatlib$changes;

    @Override
    public int coolcatlib$getChanges() {
        return coolcatlib$changes;
    }

    @Inject(method = "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"))
    private void coolcatlib$changed(int x, int y, int z, BlockState state, boolean checkThreading,
            CallbackInfoReturnable<BlockState> cir) {
        coolcatlib$changes++;
    }

    @WrapOperation(method = "write", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/PalettedContainer;write(Lnet/minecraft/network/FriendlyByteBuf;)V", ordinal = 0))
    private void coolcatlib$writeViewed(PalettedContainer<BlockState> states, FriendlyByteBuf buffer,
            Operation<Void> write) {
        // The (Object) cast is needed because the mixin class is not a LevelChunkSection at
        // compile time. ordinal = 0 wraps only the first PalettedContainer.write call inside
        // write, so any later container writes in that method go through untouched.
        write.call(BlockViewRegistry.statesOf((LevelChunkSection) (Object) this, states), buffer);
    }

    @WrapOperation(method = "getSerializedSize", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/PalettedContainer;getSerializedSize()I", ordinal = 0))
    private int coolcatlib$sizeViewed(PalettedContainer<BlockState> states, Operation<Integer> size) {
        // Targets the same first call in getSerializedSize as the write wrapper does, so the size
        // is measured on the same container statesOf supplies for writing.
        return size.call(BlockViewRegistry.statesOf((LevelChunkSection) (Object) this, states));
    }
}
