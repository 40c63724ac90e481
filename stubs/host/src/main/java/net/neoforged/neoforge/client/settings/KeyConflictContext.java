// Stand-in for NeoForge's KeyConflictContext (the game isn't available here): where a key mapping applies.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext { UNIVERSAL, GUI, IN_GAME }
