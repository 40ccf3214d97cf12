/*
 * Places an ore block and a block with a block entity on the server, and registers a view that
 * shows both as stone to the host's player while disguised is true. After a refresh, the client
 * sees stone, the server keeps the ore, and the chunk packet has no block-entity data. After
 * disguised is cleared and refreshAll runs, the client gets the real blocks and the safe's block
 * entity. Registering a second view under the same id throws IllegalStateException.
 */
package net.lannetra.coolcatcore.api.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.lannetra.example.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Block views: each player is sent the blocks as its views show them. */
class BlockViewsTest {
    static final Block ORE = new Block();
    static final Block STONE = new Block();
    static final SafeBlock SAFE = new SafeBlock();
    /**
     * The block entity type accepts only the SAFE block.
     */
    static final BlockEntityType<Safe> SAFE_ENTITY = new BlockEntityType<>(Safe::new, java.util.Set.of(SAFE));

    private final ExampleHost host = ExampleHost.start(null);
    /**
     * Read by the view's key on each call, so changing it changes what the next refresh sends.
     */
    private boolean disguised = true;

    @Test
    void playersAreSentTheBlocksTheirViewsShow() {
        ServerLevel level = host.server.overworld();
        BlockPos ore = new BlockPos(40, 70, 40);
        BlockPos safe = ore.above();
        level.setBlock(ore, ORE.defaultBlockState(), 3);
        level.setBlock(safe, SAFE.defaultBlockState(), 3);
        BlockViews.register(CoolCatCore.rl("test/disguise"), new BlockView() {
            @Override
            public Object key(ServerPlayer player) {
                // A null key for other players, or once disguised is false, while the host's
                // player gets the key "stone".
                return disguised && player == host.serverPlayer ? "stone" : null;
            }

            @Override
            public BlockState view(Object key, BlockState state) {
                // Maps ORE and SAFE states to stone and leaves every other state as it is,
                // whatever the key.
                return state.is(ORE) || state.is(SAFE) ? STONE.defaultBlockState() : state;
            }
        });

        // Only the ore's chunk is refreshed. The safe sits one block above, in the same chunk.
        BlockViews.refresh(host.serverPlayer, List.of(new ChunkPos(ore)));
        // One tick delivers the resent chunk to the client.
        host.tick(1);
        assertSame(STONE, host.minecraft.level.getBlockState(ore).getBlock());
        assertSame(STONE, host.minecraft.level.getBlockState(safe).getBlock());
        // The server level is unchanged; only what the player is sent differs.
        assertSame(ORE, level.getBlockState(ore).getBlock());
        // The safe is shown as stone, so its block entity is left out of the chunk data.
        assertEquals(List.of(), lastChunkData(ore).getBlockEntitiesData());

        disguised = false;
        BlockViews.refreshAll(host.server);
        host.tick(1);
        assertSame(ORE, host.minecraft.level.getBlockState(ore).getBlock());
        assertSame(SAFE, host.minecraft.level.getBlockState(safe).getBlock());
        // With the real block sent, the chunk carries the safe's block entity at its position.
        assertEquals(safe, lastChunkData(ore).getBlockEntitiesData().getFirst().pos());

        // The id is already taken, so registering again throws.
        assertThrows(IllegalStateException.class, () -> BlockViews.register(CoolCatCore.rl("test/disguise"), (BlockView) null));
    }

    private ClientboundLevelChunkPacketData lastChunkData(BlockPos pos) {
        var received = host.player.connection.received;
        // Walks the packets from newest to oldest, so the latest chunk sent for that column wins.
        // Block coordinates shift by 4 to chunk coordinates: 40 >> 4 is 2.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i) instanceof ClientboundLevelChunkWithLightPacket chunk
                    && chunk.getX() == pos.getX() >> 4 && chunk.getZ() == pos.getZ() >> 4) {
                return chunk.getChunkData();
            }
        }
        throw new AssertionError("no chunk sent for " + pos);
    }

    static final class SafeBlock extends Block implements EntityBlock {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Safe(pos, state);
        }
    }

    static final class Safe extends BlockEntity {
        Safe(BlockPos pos, BlockState state) {
            super(SAFE_ENTITY, pos, state);
        }
    }
}
