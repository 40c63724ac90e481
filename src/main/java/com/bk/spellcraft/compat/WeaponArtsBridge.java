/*
 * Forwards weapon-art press and release input to the weapon-arts mod by reflection, and asks
 * whether a player's weapon has an art. Both paths resolve their reflective targets lazily on
 * first use and stay off for good after any failure. Press and release are paired per player
 * through the held-channel map.
 */
package com.bk.spellcraft.compat;

import com.bk.spellcraft.SpellCraftMod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

/** Reflective bridge to the weapon-arts mod: forwards art press/release input and checks for an art. */
public final class WeaponArtsBridge {
    public static final String MOD_ID = "bks_weapon_arts";
    public static final String ART_SPELL_ID = "weapon_art";

    /**
     * Boxed so that null means the mod list has not been asked yet; the answer is cached after the
     * first call.
     */
    private static Boolean loaded;
    private static Method input;
    private static Object press;
    private static Object release;
    private static boolean broken;
    /**
     * Holds the channel that last pressed for each player, and release forwards only when its
     * channel matches. A press on channel 1 followed by a release on channel 2 sends nothing, and
     * a second press replaces the held channel.
     */
    private static final Map<UUID, Integer> ART_HELD = new ConcurrentHashMap<>();
    private static Method artOf;
    private static boolean artOfBroken;

    private WeaponArtsBridge() {
    }

    public static boolean loaded() {
        if (loaded == null) loaded = ModList.get().isLoaded(MOD_ID);
        return loaded;
    }

    public static void press(ServerPlayer player, int channel) {
        ART_HELD.put(player.getUUID(), channel);
        call(player, true);
    }

    public static void release(ServerPlayer player, int channel) {
        if (ART_HELD.remove(player.getUUID(), channel)) call(player, false);
    }

    /** Whether the player's weapon has a weapon art. */
    public static boolean hasArt(ServerPlayer player) {
        if (!loaded() || artOfBroken) return false;
        try {
            // Any non-null art counts. A failure here sets artOfBroken, which is separate from the
            // input path's broken flag.
            if (artOf == null) artOf = Class.forName("com.bk.arts.art.WeaponArts").getMethod("artOf", LivingEntity.class);
            return artOf.invoke(null, player) != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            artOfBroken = true;
            SpellCraftMod.LOGGER.error("weapon-arts bridge: artOf failed; staffs treat every weapon as art-less", e);
            return false;
        }
    }

    private static void call(ServerPlayer player, boolean down) {
        if (!loaded() || broken) return;
        try {
            // The method and both enum constants are resolved together, once. A failure here sets
            // broken, so later presses and releases stop forwarding.
            if (input == null) {
                Class<?> arts = Class.forName("com.bk.arts.art.WeaponArts");
                Class<?> artInput = Class.forName("com.bk.arts.art.ArtInput");
                input = arts.getMethod("input", ServerPlayer.class, artInput);
                press = Enum.valueOf(artInput.asSubclass(Enum.class), "ART_PRESS");
                release = Enum.valueOf(artInput.asSubclass(Enum.class), "ART_RELEASE");
            }
            input.invoke(null, player, down ? press : release);
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            SpellCraftMod.LOGGER.error("weapon-arts bridge failed; the art slot is dead", e);
        }
    }
}
