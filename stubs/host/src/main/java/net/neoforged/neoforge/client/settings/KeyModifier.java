// Stand-in for NeoForge's KeyModifier (the game isn't available here): the modifier held with a key mapping.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier { CONTROL, SHIFT, ALT, NONE }
