/*
 * Checks HeldItemSwaps.isQuiet, which decides whether replacing the shown stack with the next one
 * skips the swap animation. The same item is quiet, but a changed count is not, and two empty
 * stacks are not. A COOLDOWN component does not count once it is marked quiet, while DURABILITY
 * does. A CHARGE attachment does not count, while SKIN, built with playsSwapAnimation, does. A
 * registered filter can make a pair quiet that the comparison would not.
 */
package net.lannetra.coolcatcore.api.client.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentHolder;
import net.lannetra.coolcatcore.api.attachment.AttachmentRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** When replacing the held stack plays the swap animation. */
class HeldItemSwapsTest {
    static final AttachmentRegistry REGISTRY = AttachmentRegistry.create("helditemswapstest");
    static final Attachment<Integer> CHARGE = REGISTRY.builder("charge", () -> 0).build();
    /**
     * The only attachment here built with playsSwapAnimation, so changing it moves the hand.
     */
    static final Attachment<String> SKIN = REGISTRY.builder("skin", () -> "").playsSwapAnimation().build();
    static final DataComponentType<Integer> DURABILITY = DataComponentType.<Integer>builder().build();
    static final DataComponentType<Integer> COOLDOWN = DataComponentType.<Integer>builder().build();
    static final Item SWORD = new Item();
    static final Item SHIELD = new Item();

    @Test
    void onlyChangesThatShowMoveTheHand() {
        // Marks COOLDOWN as a component whose changes are ignored, before any comparison.
        HeldItemSwaps.quiet(COOLDOWN);
        ItemStack shown = new ItemStack(SWORD);
        assertTrue(HeldItemSwaps.isQuiet(shown, new ItemStack(SWORD)));
        assertFalse(HeldItemSwaps.isQuiet(shown, new ItemStack(SWORD, 2)));
        // Two empty stacks are not counted as quiet.
        assertFalse(HeldItemSwaps.isQuiet(ItemStack.EMPTY, ItemStack.EMPTY));

        ItemStack cooling = new ItemStack(SWORD);
        cooling.set(COOLDOWN, 20);
        // Only the quiet COOLDOWN differs, so the swap stays quiet.
        assertTrue(HeldItemSwaps.isQuiet(shown, cooling));
        ItemStack worn = new ItemStack(SWORD);
        worn.set(DURABILITY, 5);
        assertFalse(HeldItemSwaps.isQuiet(shown, worn));

        ItemStack charged = new ItemStack(SWORD);
        AttachmentHolder.of(charged).set(CHARGE, 3);
        assertTrue(HeldItemSwaps.isQuiet(shown, charged));
        ItemStack reskinned = new ItemStack(SWORD);
        AttachmentHolder.of(reskinned).set(SKIN, "gold");
        assertFalse(HeldItemSwaps.isQuiet(shown, reskinned));
    }

    @Test
    void aFilterDecidesWhatTheComparisonCannot() {
        // Different items are not quiet before any filter is registered.
        assertFalse(HeldItemSwaps.isQuiet(new ItemStack(SWORD), new ItemStack(SHIELD)));
        // The filter gets the shown and next stacks, and true makes the swap quiet.
        HeldItemSwaps.register((shown, next) -> shown.getItem() == SWORD && next.getItem() == SHIELD);
        assertTrue(HeldItemSwaps.isQuiet(new ItemStack(SWORD), new ItemStack(SHIELD)));
    }
}
