// Stand-in for the game's ClientboundSectionBlocksUpdatePacket (net.minecraft.network.protocol.game): changed blocks
// of one chunk section; the program reads its states through its accessor mixin.
package net.minecraft.network.protocol.game;

import net.lannetra.coolcatcore.internal.block.BlockViewRegistry;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundSectionBlocksUpdatePacket implements Packet<Object>, BlockViewRegistry.SectionUpdate {
    private final short[] positions;
    private final BlockState[] states;

    public ClientboundSectionBlocksUpdatePacket(short[] positions, BlockState[] states) {
        this.positions = positions;
        this.states = states;
    }

    @Override
    public BlockState[] coolcatlib$getStates() {
        return states;
    }
}
