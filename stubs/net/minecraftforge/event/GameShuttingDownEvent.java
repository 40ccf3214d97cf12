// Stand-in for Forge's GameShuttingDownEvent (net.minecraftforge.event): posted when the game closes.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class GameShuttingDownEvent extends Event {
}
