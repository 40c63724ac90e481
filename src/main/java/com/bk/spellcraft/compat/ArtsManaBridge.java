package com.bk.spellcraft.compat;

import com.bk.spellcraft.SpellCraftMod;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/**
 * The seam to BK's Weapon Arts mana pool ({@code com.bk.arts.mana.ManaPools}),
 * reached by reflection so Spellcraft ships standalone. The door has four
 * methods: {@code tryConsume} (spend), {@code mana} (the current number),
 * {@code maxMana} (the cap) and {@code restore} (add charge).
 *
 * <p><b>Failure warns once and refuses.</b> After the first failed call every
 * path refuses rather than draw from a different pool.
 */
public final class ArtsManaBridge {

    /**
     * Null means not probed yet. Once set, the value holds for the session.
     */
    private static Boolean present;

    private static Method tryConsume;
    private static Method mana;
    private static Method maxMana;
    private static Method restore;

    private static boolean warned;

    private ArtsManaBridge() {}

    /** Whether Weapon Arts is installed and its mana facade was resolved. */
    public static boolean present() {
        // The field is read once into a local, so the value returned is the one checked or just
        // stored.
        Boolean probed = present;
        if (probed == null) present = probed = probe();
        return probed;
    }

    private static boolean probe() {
        // The mod check comes first, so an absent Weapon Arts costs no class lookup and logs no
        // warning.
        if (!ModList.get().isLoaded("bks_weapon_arts")) return false;
        try {
            Class<?> pools = Class.forName("com.bk.arts.mana.ManaPools", false,
                    ArtsManaBridge.class.getClassLoader());
            // Parameter types must match exactly. maxMana takes Player while the others take
            // ServerPlayer; any mismatch throws NoSuchMethodException, and the probe returns
            // false.
            tryConsume = pools.getMethod("tryConsume", ServerPlayer.class, float.class);
            mana = pools.getMethod("mana", ServerPlayer.class);
            maxMana = pools.getMethod("maxMana", Player.class);
            restore = pools.getMethod("restore", ServerPlayer.class, float.class);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // We got past isLoaded, so Weapon Arts is present - just an
            // unexpected revision. The consequence is the fallback pool.
            SpellCraftMod.LOGGER.warn(
                    "BK's Weapon Arts is installed but its mana facade is not the expected shape ({}) - "
                            + "spells fall back to their own mana pool this session.", e.toString());
            return false;
        }
    }

    /** Tries to spend from the Weapon Arts pool; {@code false} when refused or the bridge has failed. */
    public static boolean tryConsume(ServerPlayer player, float amount) {
        // The flag set by warnOnce is the only failure switch; after any failed call, all four
        // methods refuse. Call present() first: the Method fields are null until the probe
        // succeeds, and invoking one throws, which trips the switch.
        if (warned) return false;
        try {
            // A non-Boolean result throws ClassCastException, which is caught and disables the
            // bridge like any other failure.
            return (Boolean) tryConsume.invoke(null, player, amount);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce(e);
            return false;
        }
    }

    /** The current mana in the Weapon Arts pool. */
    public static float mana(ServerPlayer player) {
        if (warned) return 0F;
        try {
            // The Object is cast to Float and unboxed, so the method must return float. A double
            // result fails the cast and disables the bridge.
            return (float) mana.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce(e);
            return 0F;
        }
    }

    /** The pool's cap for the player. */
    public static float maxMana(Player player) {
        if (warned) return 0F;
        try {
            return (float) maxMana.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce(e);
            return 0F;
        }
    }

    /** Adds charge to the Weapon Arts pool. */
    public static void restore(ServerPlayer player, float amount) {
        if (warned) return;
        try {
            restore.invoke(null, player, amount);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce(e);
        }
    }

    private static void warnOnce(Throwable t) {
        // The guard keeps the log to a single line no matter how many calls fail.
        if (warned) return;
        warned = true;
        SpellCraftMod.LOGGER.warn(
                "A call into BK's Weapon Skills mana pool failed ({}) - paid Spellcraft casts are refused "
                        + "until restart. The selected mana pool is preserved; no fallback pool is opened.",
                t.toString());
    }
}
