// Stand-in for FML's FMLClientSetupEvent (the game isn't available here).
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}
