// Stand-in for Iron's Spellbooks' MagicManager (the add-on isn't available here): the server's per-tick casting clock and mana regeneration.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.network.SyncManaPacket;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/** Its tick lambda has the shape the mod's mixin plugin checks: two isCasting reads, three castSpell calls. */
public class MagicManager {
    public static final MagicManager SERVER = new MagicManager();
    /** Mana is regenerated every this many ticks, by this share of the maximum. */
    public static final int MANA_REGEN_TICKS = 10;
    public static final float MANA_REGEN_SHARE = 0.01F;
    /** A continuous spell takes effect every this many ticks of its cast. */
    public static final int CONTINUOUS_CAST_TICKS = 10;

    private int ticks;

    public void tick(MinecraftServer server) {
        boolean doManaRegen = ++ticks % MANA_REGEN_TICKS == 0;
        Consumer<Player> step = player -> {
            MagicData data = MagicData.getPlayerMagicData(player);
            if (data.isCasting()) {
                AbstractSpell spell = SpellRegistry.getSpell(data.getCastingSpellId());
                int level = data.getCastingSpellLevel();
                data.handleCastDuration();
                int left = data.getCastDurationRemaining();
                if (spell.getCastType() == CastType.CONTINUOUS && left > 0 && left % CONTINUOUS_CAST_TICKS == 0)
                    spell.castSpell(player.level(), level, player, data.getCastSource(), data);
                if (left <= 0) {
                    if (spell.getCastType() == CastType.LONG)
                        spell.castSpell(player.level(), level, player, data.getCastSource(), data);
                    else if (spell.getCastType() == CastType.CONTINUOUS)
                        spell.castSpell(player.level(), level, player, data.getCastSource(), data);
                    spell.onServerCastComplete(player.level(), level, player, data, false);
                }
            }
            if (doManaRegen && !data.isCasting()) regenerate(player, data);
        };
        server.getPlayerList().getPlayers().forEach(step);
    }

    private void regenerate(Player player, MagicData data) {
        float max = MagicData.maxMana(player);
        if (data.getMana() >= max) return;
        data.setMana(Math.min(max, data.getMana() + max * MANA_REGEN_SHARE));
        if (player instanceof ServerPlayer serverPlayer)
            PacketDistributor.sendToPlayer(serverPlayer, new SyncManaPacket(data));
    }
}
