// Stand-in for the game's DeltaTracker (net.minecraft.client): how far the frame is into the tick.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
