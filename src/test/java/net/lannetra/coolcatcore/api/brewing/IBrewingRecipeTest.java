/*
 * Registers two brewing recipes through IBrewingRecipe and checks what
 * BrewingRecipeRegistry.getOutput gives. A bottle with a herb gives a tonic, and a herb as the
 * input gives nothing. A tonic with one herb gives nothing, because the second recipe's
 * isIngredient needs at least two. A tonic with two herbs gives a strong tonic. Recipe only stores
 * its input, ingredient and output and returns them, so the matching comes from the interface's
 * default methods.
 */
package net.lannetra.coolcatcore.api.brewing;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lannetra.example.ExampleHost;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;

import org.junit.jupiter.api.Test;

/** Brewing recipes registered through the platform reach the brewing stand's recipes. */
class IBrewingRecipeTest {
    static final Item BOTTLE = new Item();
    static final Item HERB = new Item();
    static final Item TONIC = new Item();
    static final Item STRONG_TONIC = new Item();

    @Test
    void theStandBrewsWhatARegisteredRecipeOutputs() {
        // The host is started before recipes are registered and looked up.
        ExampleHost.start(null);
        IBrewingRecipe.register(new Recipe(Ingredient.of(BOTTLE), Ingredient.of(HERB), new ItemStack(TONIC)));
        IBrewingRecipe.register(new Recipe(Ingredient.of(TONIC), Ingredient.of(HERB), new ItemStack(STRONG_TONIC)) {
            @Override
            public boolean isIngredient(ItemStack ingredient) {
                // Adds a count rule to the interface's own match: the ingredient stack must hold
                // two or more items.
                return super.isIngredient(ingredient) && ingredient.getCount() >= 2;
            }
        });

        ItemStack brewed = BrewingRecipeRegistry.getOutput(new ItemStack(BOTTLE), new ItemStack(HERB));
        assertSame(TONIC, brewed.getItem());
        // A herb is the input of neither recipe, so the result is empty.
        assertTrue(BrewingRecipeRegistry.getOutput(new ItemStack(HERB), new ItemStack(HERB)).isEmpty());
        // One herb fails the count rule, so the tonic does not brew.
        assertTrue(BrewingRecipeRegistry.getOutput(new ItemStack(TONIC), new ItemStack(HERB)).isEmpty());
        assertSame(STRONG_TONIC, BrewingRecipeRegistry.getOutput(new ItemStack(TONIC), new ItemStack(HERB, 2)).getItem());
    }

    /**
     * Not final, so the test can override isIngredient in an anonymous subclass.
     */
    static class Recipe implements IBrewingRecipe {
        private final Ingredient input;
        private final Ingredient ingredient;
        private final ItemStack output;

        Recipe(Ingredient input, Ingredient ingredient, ItemStack output) {
            this.input = input;
            this.ingredient = ingredient;
            this.output = output;
        }

        @Override
        public Ingredient input() {
            return input;
        }

        @Override
        public Ingredient ingredient() {
            return ingredient;
        }

        @Override
        public ItemStack output() {
            return output;
        }
    }
}
