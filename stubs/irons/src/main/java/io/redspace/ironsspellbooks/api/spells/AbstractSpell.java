// Stand-in for Iron's Spellbooks' AbstractSpell (the add-on isn't available here): a spell that checks mana, posts the pre-cast event, casts and tells the clients.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.entity.spells.lightning_lance.LightningLanceProjectile;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.network.casting.OnCastFinishedPacket;
import io.redspace.ironsspellbooks.network.casting.OnCastStartedPacket;

import java.util.Comparator;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One concrete class with fixed stats and a single hurt-or-heal effect serves every spell here; in
 * Iron's Spellbooks AbstractSpell is abstract and each spell subclass supplies its own effect.
 */
public class AbstractSpell {
    private final String spellId;
    private final SchoolType school;
    private final CastType castType;
    private final int manaCost;
    private final int castTime;
    /** Damage to the first living entity within range ahead; a negative value heals the caster instead. */
    private final float damage;
    private final double range;
    private final AnimationHolder start;
    private final AnimationHolder finish;

    public AbstractSpell(String spellId, SchoolType school, CastType castType, int manaCost, int castTime,
                         float damage, double range, AnimationHolder start, AnimationHolder finish) {
        this.spellId = spellId;
        this.school = school;
        this.castType = castType;
        this.manaCost = manaCost;
        this.castTime = castTime;
        this.damage = damage;
        this.range = range;
        this.start = start;
        this.finish = finish;
    }

    public String getSpellId() {
        return spellId;
    }

    public SchoolType getSchoolType() {
        return school;
    }

    public CastType getCastType() {
        return castType;
    }

    /**
     * Ignores spellLevel and returns the fixed cost; Iron's Spellbooks raises the cost with the
     * spell level.
     */
    public int getManaCost(int spellLevel) {
        return manaCost;
    }

    public AnimationHolder getCastStartAnimation() {
        return start;
    }

    public AnimationHolder getCastFinishAnimation() {
        return finish;
    }

    /**
     * A player's request to cast, on the server. Refused (false) while already casting, without the mana, or when a
     * listener cancels the {@link SpellPreCastEvent}. Otherwise mana is spent, casting starts, and an instant spell
     * casts and completes at once.
     */
    public boolean attemptInitiateCast(ItemStack stack, int spellLevel, Level level, Player player, CastSource castSource,
                                       boolean triggerCooldown, String castingEquipmentSlot) {
        if (level.isClientSide || castType == CastType.NONE || !(player instanceof ServerPlayer serverPlayer)) return false;
        MagicData data = MagicData.getPlayerMagicData(player);
        if (data.isCasting()) return false;
        int cost = getManaCost(spellLevel);
        if (castSource.consumesMana() && data.getMana() < cost) return false;
        if (NeoForge.EVENT_BUS.post(new SpellPreCastEvent(player, spellId)).isCanceled()) return false;
        if (castSource.consumesMana()) {
            data.setMana(data.getMana() - cost);
            PacketDistributor.sendToPlayer(serverPlayer, new SyncManaPacket(data));
        }
        data.initiateCast(this, spellLevel, castType == CastType.INSTANT ? 0 : castTime, castSource);
        toClients(serverPlayer, new OnCastStartedPacket(player.getUUID(), spellId, spellLevel));
        if (castType == CastType.INSTANT) {
            castSpell(level, spellLevel, player, castSource, data);
            onServerCastComplete(level, spellLevel, player, data, false);
        }
        return true;
    }

    /**
     * The spell takes effect: posts {@link SpellOnCastEvent} for players, then hurts the target ahead or heals. The
     * lightning lance also throws its lance, from the eyes along the look, to fly its range.
     */
    public void castSpell(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new SpellOnCastEvent(player, spellId));
        if (spellId.equals("irons_spellbooks:lightning_lance")) {
            LightningLanceProjectile lance = new LightningLanceProjectile(IronsSpellbooks.LIGHTNING_LANCE.get(), level);
            lance.moveTo(entity.getEyePosition());
            lance.setDeltaMovement(entity.getLookAngle().scale(range / LightningLanceProjectile.LIFETIME));
            level.addFreshEntity(lance);
        }
        if (damage < 0) {
            entity.heal(-damage);
            return;
        }
        Vec3 eye = entity.getEyePosition();
        Vec3 reach = eye.add(entity.getLookAngle().scale(range));
        AABB box = new AABB(eye, reach).inflate(1.0);
        level.getEntitiesOfClass(LivingEntity.class, box, target -> target != entity && target.isAlive())
                .stream()
                .min(Comparator.comparingDouble(target -> target.distanceToSqr(entity)))
                .ifPresent(target -> target.hurt(new SpellDamageSource(entity, entity, this), damage));
    }

    /** Ends the cast (cancelled or not) and tells the clients. */
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData,
                                     boolean cancelled) {
        playerMagicData.resetCastingState();
        if (entity instanceof ServerPlayer player)
            toClients(player, new OnCastFinishedPacket(player.getUUID(), spellId, cancelled));
    }

    private static void toClients(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
        PacketDistributor.sendToPlayersTrackingEntity(player, payload);
    }

    @Override
    public String toString() {
        return spellId;
    }
}
