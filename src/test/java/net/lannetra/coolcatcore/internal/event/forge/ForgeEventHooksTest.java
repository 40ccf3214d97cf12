/*
 * Checks that the program's listeners are called from the game's own code paths on a started
 * example host: server, client and player ticks, client command registration and error output,
 * item tooltips, item pickup and dig speed. JUnit makes a new test instance, and so a new host,
 * for each test method, while the event objects are static and shared. Each test therefore
 * registers its listeners and removes them in a finally block so none of them fires in a later
 * test.
 */
package net.lannetra.coolcatcore.internal.event.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.lannetra.coolcatcore.api.event.v2.client.ClientCommandEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ItemTooltipEvents;
import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerTickEvents;
import net.lannetra.coolcatcore.api.event.v2.core.EventPhase;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.lannetra.coolcatcore.api.event.v2.core.EventResultHolder;
import net.lannetra.coolcatcore.api.hooks.ServerLifecycleHooks;
import net.lannetra.coolcatcore.api.item.ComponentItem;
import net.lannetra.example.ExampleHost;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The program's events, fired from the game's and Forge's events once the program has started. */
class ForgeEventHooksTest {
    /**
     * Started with each test instance; the first test checks that it is also the server
     * ServerLifecycleHooks reports as current.
     */
    private final ExampleHost host = ExampleHost.start(null);

    @Test
    void theGameLoopFiresTheTickEvents() {
        assertSame(host.server, ServerLifecycleHooks.getCurrentServer());
        List<String> seen = new ArrayList<>();
        // Each listener records whether it was handed the host's own server, client or player, so
        // a call with other objects shows up in the list.
        ServerTickEvents.End server = s -> seen.add(s == host.server ? "server" : "other server");
        ClientTickEvents.Start client = minecraft -> seen.add(minecraft == host.minecraft ? "client" : "other client");
        PlayerEvents.EndTick player = p -> {
            if (p == host.serverPlayer) seen.add("player");
        };
        ServerTickEvents.END.register(server);
        ClientTickEvents.START.register(client);
        PlayerEvents.END_TICK.register(player);
        try {
            host.tick(2);
        } finally {
            ServerTickEvents.END.unregister(server);
            ClientTickEvents.START.unregister(client);
            PlayerEvents.END_TICK.unregister(player);
        }
        // Two ticks give the same three entries twice: the player's end tick, then the server's
        // end tick, then the client's start tick.
        assertEquals(List.of("player", "server", "client", "player", "server", "client"), seen);
    }

    @Test
    void typedClientCommandsRunWhatTheRegisterListenersBuilt() {
        List<String> ran = new ArrayList<>();
        ClientCommandEvents.Register register = (dispatcher, context) -> dispatcher.register(
                LiteralArgumentBuilder.<CommandSourceStack>literal("eventstest").executes(ctx -> {
                    ran.add("eventstest");
                    ClientCommandEvents.sendError(Component.literal("shown in red"));
                    return 1;
                }));
        ClientCommandEvents.REGISTER.register(register);
        try {
            // The login runs before the chat line, so the REGISTER listener has added "eventstest"
            // to the dispatcher by the time "/eventstest" is typed.
            host.player.connection.handleLogin();
            host.chat("/eventstest");
        } finally {
            ClientCommandEvents.REGISTER.unregister(register);
        }
        assertEquals(List.of("eventstest"), ran);
        // sendError shows its message to the player: the last shown message is the same text with
        // RED as its only formatting.
        var shown = (MutableComponent) host.player.shownMessages.getLast();
        assertEquals("shown in red", shown.getString());
        assertEquals(List.of(ChatFormatting.RED), shown.getFormatting());
    }

    @Test
    void tooltipListenersRunInTheirBandsAroundTheItemsOwnLines() {
        ItemTooltipEvents.Modify first = (stack, context, flag, lines) -> lines.add(Component.literal("first"));
        ItemTooltipEvents.Modify middle = (stack, context, flag, lines) -> lines.add(Component.literal("default"));
        ItemTooltipEvents.Modify last = (stack, context, flag, lines) -> lines.add(Component.literal("last"));
        // Registered out of order, so the resulting order can only come from the phases.
        ItemTooltipEvents.MODIFY.register(EventPhase.LAST, last);
        ItemTooltipEvents.MODIFY.register(middle);
        ItemTooltipEvents.MODIFY.register(EventPhase.FIRST, first);
        try {
            var lines = new ItemStack(new Lore()).getTooltipLines(Item.TooltipContext.EMPTY, host.player, TooltipFlag.NORMAL);
            // "item" comes first and the item's own "lore" sits between the FIRST-band line and
            // the rest, so the FIRST band runs before the item's own lines and the default and
            // LAST phases after them.
            assertEquals(List.of("item", "first", "lore", "default", "last"), lines.stream().map(Component::getString).toList());
        } finally {
            ItemTooltipEvents.MODIFY.unregister(first);
            ItemTooltipEvents.MODIFY.unregister(middle);
            ItemTooltipEvents.MODIFY.unregister(last);
        }
    }

    /**
     * An item whose appendTooltip adds one "lore" line, used to place the listeners' lines around
     * it.
     */
    static final class Lore extends Item implements ComponentItem {
        @Override
        public void appendTooltip(ItemStack stack, List<Component> tooltip) {
            tooltip.add(Component.literal("lore"));
        }
    }

    @Test
    void anInterruptingListenerCancelsThePickup() {
        ItemEntity item = new ItemEntity(host.server.overworld(), new ItemStack(1));
        ItemEntity other = new ItemEntity(host.server.overworld(), new ItemStack(1));
        // Refuses only the first entity; the second is still picked up, so the refusal applies to
        // one pickup and does not block the others.
        PlayerEvents.PickupItem refuse = (player, picked) -> picked == item ? EventResult.INTERRUPT : EventResult.PASS;
        PlayerEvents.PICKUP_ITEM.register(refuse);
        try {
            item.playerTouch(host.serverPlayer);
            other.playerTouch(host.serverPlayer);
            assertFalse(item.isRemoved());
            assertTrue(other.isRemoved());
        } finally {
            PlayerEvents.PICKUP_ITEM.unregister(refuse);
        }
    }

    @Test
    void breakSpeedListenersSeeThePositionAndEachOthersSpeed() {
        BlockPos pos = new BlockPos(1, 2, 3);
        List<BlockPos> positions = new ArrayList<>();
        PlayerEvents.BreakSpeed doubled = (player, state, at, speed) -> {
            positions.add(at);
            return EventResultHolder.interrupt(speed * 2);
        };
        PlayerEvents.BreakSpeed plusOne = (player, state, at, speed) -> EventResultHolder.interrupt(speed + 1);
        PlayerEvents.BreakSpeed passes = (player, state, at, speed) -> EventResultHolder.pass();
        // The LATE plusOne runs after both defaults; a passing holder keeps the speed, and
        // doubled's interrupt does not end the chain here, since plusOne still acts on its value.
        PlayerEvents.BREAK_SPEED.register(EventPhase.LATE, plusOne);
        PlayerEvents.BREAK_SPEED.register(doubled);
        PlayerEvents.BREAK_SPEED.register(passes);
        try {
            // 3.0 is a base speed of 1 doubled to 2 and then raised by one; if plusOne ran first
            // the answer would be 4.
            assertEquals(3.0F, host.serverPlayer.getDigSpeed(new BlockState(new Block()), pos));
            // The position given to getDigSpeed reaches the listener, and only once.
            assertEquals(List.of(pos), positions);
        } finally {
            PlayerEvents.BREAK_SPEED.unregister(plusOne);
            PlayerEvents.BREAK_SPEED.unregister(doubled);
            PlayerEvents.BREAK_SPEED.unregister(passes);
        }
    }
}
