// Stand-in for Forge's FMLDedicatedServerSetupEvent (net.minecraftforge.fml.event.lifecycle): dedicated server setup.
package net.minecraftforge.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
}
