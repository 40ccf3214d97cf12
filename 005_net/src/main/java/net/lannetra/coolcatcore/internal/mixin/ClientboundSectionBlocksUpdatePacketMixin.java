/*
 * Makes the section update packet implement BlockViewRegistry.SectionUpdate by handing out its
 * private states array.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.block.BlockViewRegistry;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ClientboundSectionBlocksUpdatePacket.class)
public abstract class ClientboundSectionBlocksUpdatePacketMixin implements BlockViewRegistry.SectionUpdate {

    @Shadow
    @Final
    private BlockState[] states;

    /**
     * Returns the field itself, so writes into the array change the packet's states.
     */
    @Override
    public BlockState[] coolcatlib$getStates() {
        return states;
    }
}
