// Stand-in for the game's GameTestTicker (net.minecraft.gametest.framework): ticks the running game tests with the
// server.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();

    private final List<Runnable> running = new ArrayList<>();

    /**
     * The game's ticker takes no callback; its results reach listeners on each test instead.
     */
    public void add(GameTestInfo info, Runnable whenDone) {
        running.add(new Runnable() {
            @Override
            public void run() {
                info.tick();
                if (info.isDone()) {
                    running.remove(this);
                    whenDone.run();
                }
            }
        });
    }

    public void tick() {
        for (Runnable test : List.copyOf(running)) {
            test.run();
        }
    }
}
