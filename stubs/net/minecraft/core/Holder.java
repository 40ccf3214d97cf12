// Stand-in for the game's Holder (net.minecraft.core): a registry entry's value, bound once it is registered.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    boolean isBound();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }
    }
}
