// Stand-in for the game's DataSlot (net.minecraft.world.inventory): one int a menu keeps in sync.
package net.minecraft.world.inventory;

public class DataSlot {
    private int value;

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
