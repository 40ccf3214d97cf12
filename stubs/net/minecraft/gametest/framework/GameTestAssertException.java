// Stand-in for the game's GameTestAssertException (net.minecraft.gametest.framework): a failed game test check.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
