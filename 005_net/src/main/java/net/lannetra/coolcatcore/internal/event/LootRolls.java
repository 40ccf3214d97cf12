/*
 * Collects the items one loot-table roll generates so that LootEvents.MODIFY listeners can edit
 * them before they reach the real output. remember records each table's key. begin pushes a Roll
 * and returns a consumer that adds into its list. end pops that Roll, fires the event with the
 * table's key and forwards the non-empty stacks to the original output.
 */
package net.lannetra.coolcatcore.internal.event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.lannetra.coolcatcore.api.event.v2.common.LootEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LootRolls {

    /**
     * Weak keys let tables be collected, and the synchronized wrapper guards access from several
     * threads. A table never remembered, LootTable.EMPTY included, gives a null key in end.
     */
    private static final Map<LootTable, ResourceKey<LootTable>> IDS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Deque<Roll>> ROLLS = ThreadLocal.withInitial(ArrayDeque::new);

    private LootRolls() {
    }

    public static void remember(LootTable table, ResourceKey<LootTable> id) {
        if (table != LootTable.EMPTY) {
            IDS.put(table, id);
        }
    }

    public static Consumer<ItemStack> begin(LootTable table, LootContext context, Consumer<ItemStack> output) {
        var rolls = ROLLS.get();
        // With more than 64 open rolls, every one is dropped, and the items already collected in
        // them never reach their outputs.
        if (rolls.size() > 64) {
            rolls.clear();
        }
        // Contexts are compared by identity. A context already being collected gets its output
        // back unchanged, so no second Roll is pushed for it.
        for (Roll roll : rolls) {
            if (roll.context == context) {
                return output;
            }
        }
        if (!LootEvents.MODIFY.hasListeners()) {
            return output;
        }
        var roll = new Roll(table, context, output, new ArrayList<>());
        rolls.push(roll);
        // Until end runs, items go into the Roll's list instead of the caller's output.
        return roll.loot::add;
    }

    public static void end(LootTable table, LootContext context) {
        var rolls = ROLLS.get();
        var roll = rolls.peek();
        // Both the context and the table must be the same instances as the top Roll. Otherwise
        // nothing is popped or forwarded.
        if (roll == null || roll.context != context || roll.table != table) {
            return;
        }
        rolls.pop();
        LootEvents.MODIFY.invoker().onModify(IDS.get(table), context, roll.loot);
        for (var item : roll.loot) {
            // Stacks that are empty after listeners run are not forwarded. For example, setting a
            // stack's count to 0 removes it from the result.
            if (!item.isEmpty()) {
                roll.output.accept(item);
            }
        }
    }

    private record Roll(LootTable table, LootContext context, Consumer<ItemStack> output, List<ItemStack> loot) {
    }
}
