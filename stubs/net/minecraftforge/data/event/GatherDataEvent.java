// Stand-in for Forge's GatherDataEvent (net.minecraftforge.data.event): fired on the mod bus in a data generation run.
package net.minecraftforge.data.event;

import net.minecraftforge.eventbus.api.Event;

public class GatherDataEvent extends Event {
}
