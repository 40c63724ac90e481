// Stand-in for NeoForge's Dist (the game isn't available here): only what the mod uses.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
