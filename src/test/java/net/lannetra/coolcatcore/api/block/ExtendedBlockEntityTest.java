/*
 * Places a Tank in the server level and checks its sided handlers through LOG.find and LOG.cache,
 * its server ticking and its removal hook. A cache keeps its handler until the block entity
 * invalidates its handlers; then the callback runs and the next get finds the current handler.
 * Once the block is replaced by air, get returns null. The second test checks that ticker returns
 * null for another type and that a handler type id can be created only once.
 */
package net.lannetra.coolcatcore.api.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.handler.BlockHandlerCache;
import net.lannetra.coolcatcore.api.handler.HandlerType;
import net.lannetra.coolcatcore.api.registry.BlockEntityTypes;
import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.lannetra.example.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Extended block entities: their handlers, handler caches, ticking and removal, in the running level. */
class ExtendedBlockEntityTest {
    /**
     * StringBuilder serves as the handler type, so the tests compare handlers by identity.
     */
    static final HandlerType<StringBuilder> LOG = HandlerType.create(CoolCatCore.rl("test/log"), StringBuilder.class);
    static final TankBlock TANK = new TankBlock();
    static final BlockEntityType<Tank> TANK_ENTITY = BlockEntityTypes.create(Tank::new, TANK);

    private final ExampleHost host = ExampleHost.start(null);

    @Test
    void handlersAreFoundCachedAndDroppedWithTheirBlock() {
        ServerLevel level = host.server.overworld();
        BlockPos pos = new BlockPos(3, 64, 3);
        level.setBlock(pos, TANK.defaultBlockState(), 3);
        Tank tank = (Tank) level.getBlockEntity(pos);

        // The up side gets the up builder, and any other side, such as north, gets the shared
        // sides builder.
        assertSame(tank.up, LOG.find(level, pos, Direction.UP));
        assertSame(tank.sides, LOG.find(level, pos, Direction.NORTH));

        List<String> dropped = new ArrayList<>();
        BlockHandlerCache<StringBuilder> cache = LOG.cache(level, pos, Direction.UP, () -> dropped.add("dropped"));
        assertSame(tank.up, cache.get());
        // Swapping the field alone does not reach the cache, which still returns the old builder.
        tank.up = new StringBuilder("refilled");
        assertNotSame(tank.up, cache.get());
        // Invalidation runs the cache's callback once, and the next get looks the handler up
        // again.
        tank.invalidateHandlers();
        assertEquals(List.of("dropped"), dropped);
        assertSame(tank.up, cache.get());

        host.tick(2);
        // Two ticks give two serverTick calls, which only happen if the ticker from getTicker
        // reaches the tank.
        assertEquals(2, tank.ticks);

        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // Removal passes the tank's old state to preRemoveSideEffects once.
        assertEquals(List.of(TANK.defaultBlockState()), tank.removedStates);
        assertNull(cache.get());
        assertNull(level.getBlockEntity(pos));
    }

    @Test
    void theTickerOnlyServesItsOwnType() {
        // A chest's type does not match the tank's, so no ticker is given.
        assertNull(ExtendedBlockEntity.ticker(BlockEntityType.CHEST, TANK_ENTITY));
        // LOG's id is already taken.
        assertThrows(IllegalStateException.class, () -> HandlerType.create(LOG.id(), StringBuilder.class));
    }

    static final class TankBlock extends Block implements EntityBlock {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Tank(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Leaves the type check to ticker, which returns null for any type but the tank's.
            return ExtendedBlockEntity.ticker(type, TANK_ENTITY);
        }
    }

    static final class Tank extends ExtendedBlockEntity {
        /**
         * Not final, so the test can swap it and check that the cache catches up.
         */
        StringBuilder up = new StringBuilder("up");
        final StringBuilder sides = new StringBuilder("sides");
        final List<BlockState> removedStates = new ArrayList<>();
        int ticks;

        Tank(BlockPos pos, BlockState state) {
            super(TANK_ENTITY, pos, state);
            // The lambda reads the up field on each lookup, so a swapped builder is found after
            // invalidation.
            handlers.addSided(LOG, side -> side == Direction.UP ? up : sides);
        }

        @Override
        protected void serverTick(ServerLevel level) {
            ticks++;
        }

        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            removedStates.add(state);
        }
    }
}
