/*
 * Looks up Iron's player magic data accessors and its max-mana attribute field by reflection once,
 * in present(), then reads, spends and restores mana through those handles. The handles are only
 * set by a successful present(); called before that, the null handles throw, which disables the
 * bridge. Any failed call sets a flag that makes every later read return zero and every spend
 * refuse. After each write, sync() builds Iron's mana packet for the player; if that cannot be
 * built, syncing stops for the session but mana writes go on.
 */
package com.bk.spellcraft.compat;

import com.bk.spellcraft.SpellCraftMod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Optional bridge to Iron's Spells 'n Spellbooks mana. It uses reflection so
 * Spellcraft has no compile-time dependency on Iron; after writing mana it
 * sends Iron's own sync packet when available.
 */
public final class IronManaBridge {
    /**
     * Null until the first present() call; that call settles it for the session.
     */
    private static Boolean present;
    /**
     * Set only by disable() and never cleared, so a single failure lasts until restart.
     */
    private static boolean failed;
    private static Method data, read, write;
    private static Field maximum;
    /**
     * Null means the packet has not been tried yet; false means sync gave up after a failure.
     */
    private static Boolean syncPresent;
    private static Constructor<?> packet;
    private static Method send;

    private IronManaBridge() {}

    public static boolean present() {
        if (present != null) return present;
        // An absent mod reads as false without a warning; only a wrong API shape is logged.
        if (!ModList.get().isLoaded("irons_spellbooks")) return present = false;
        try {
            ClassLoader loader = IronManaBridge.class.getClassLoader();
            Class<?> type = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData", false, loader);
            data = type.getMethod("getPlayerMagicData", LivingEntity.class);
            read = type.getMethod("getMana");
            write = type.getMethod("setMana", float.class);
            maximum = Class.forName("io.redspace.ironsspellbooks.api.registry.AttributeRegistry", false, loader)
                    .getField("MAX_MANA");
            return present = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            SpellCraftMod.LOGGER.warn("Iron mana API unavailable; Spellcraft uses its fallback pool: {}", failure.toString());
            return present = false;
        }
    }

    public static float mana(ServerPlayer player) {
        if (failed) return 0.0F;
        try {
            // Fetches the player's data object, then its mana; the Number cast accepts any boxed
            // numeric return.
            return ((Number) read.invoke(data.invoke(null, player))).floatValue();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
            return 0.0F;
        }
    }

    @SuppressWarnings("unchecked")
    public static float maxMana(Player player) {
        if (failed) return 0.0F;
        try {
            // The field is read on every call and cast unchecked, since its type is not known at
            // compile time.
            Holder<Attribute> attribute = (Holder<Attribute>) maximum.get(null);
            return (float) player.getAttributeValue(attribute);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
            return 0.0F;
        }
    }

    public static boolean tryConsume(ServerPlayer player, float amount) {
        // NaN or infinite amounts are refused, and a zero or negative cost succeeds without
        // touching the pool.
        if (failed || !Float.isFinite(amount)) return false;
        if (amount <= 0.0F) return true;
        try {
            Object state = data.invoke(null, player);
            float current = ((Number) read.invoke(state)).floatValue();
            // With 30 mana a cost of 45 is refused and nothing changes; with 50 mana it writes 5.
            if (!Float.isFinite(current) || current < amount) return false;
            write.invoke(state, current - amount);
            sync(player, state);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
            return false;
        }
    }

    public static void restore(ServerPlayer player, float amount) {
        if (failed || !Float.isFinite(amount) || amount <= 0.0F) return;
        try {
            Object state = data.invoke(null, player);
            float cap = maxMana(player);
            // maxMana() returns 0 when it disables the bridge; stopping here keeps that 0 from
            // being written as the new mana value.
            if (failed) return;
            // The result is clamped to the cap: 90 mana plus 25 with a cap of 100 writes 100.
            write.invoke(state, Math.min(cap, ((Number) read.invoke(state)).floatValue() + amount));
            sync(player, state);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
        }
    }

    private static void disable(Throwable failure) {
        if (failed) return;
        failed = true;
        SpellCraftMod.LOGGER.warn(
                "Iron mana call failed; paid Spellcraft casts are refused until restart: {}", failure.toString());
    }

    private static void sync(ServerPlayer player, Object state) {
        // Fake players are skipped, and so is every call once sync has failed.
        if (player instanceof FakePlayer || Boolean.FALSE.equals(syncPresent)) return;
        try {
            if (syncPresent == null) {
                ClassLoader loader = IronManaBridge.class.getClassLoader();
                packet = Class.forName("io.redspace.ironsspellbooks.network.SyncManaPacket", false, loader)
                        .getConstructor(data.getReturnType());
                syncPresent = true;
            }
            PacketDistributor.sendToPlayer(player, (CustomPacketPayload) packet.newInstance(state));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // A sync failure leaves the failed flag alone, so spending and restoring keep working.
            syncPresent = false;
            SpellCraftMod.LOGGER.warn(
                    "Iron mana sync unavailable; mana remains shared and its HUD waits for Iron's refresh: {}",
                    failure.toString());
        }
    }
}
