// Stand-in for FML's IModBusEvent (the game isn't available here): marks events posted on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
