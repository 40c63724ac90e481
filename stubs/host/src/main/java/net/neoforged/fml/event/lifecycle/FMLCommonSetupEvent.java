// Stand-in for FML's FMLCommonSetupEvent (the game isn't available here).
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
