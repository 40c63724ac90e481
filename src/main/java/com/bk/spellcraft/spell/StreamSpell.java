package com.bk.spellcraft.spell;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * A channelled beam — hold to channel, release to end it. Uses the {@code STAFF_FORWARD}
 * group; the channel itself is run by {@link StreamChannel}.
 */
public abstract class StreamSpell extends Spell {

    /**
     * At 20 ticks per second; with pulseTicks 10 that is at most 20 pulses.
     */
    public static final int MAX_CHANNEL_TICKS = 200; // 10s cap

    protected StreamSpell(String id) { super(id); }

    @Override public final AnimationGroup group() { return AnimationGroup.STAFF_FORWARD; }

    /** Fixed charge profile. */
    @Override public ChargeProfile charge() { return ChargeProfile.fixed(3); }

    /** Casting starts a channel via {@link StreamChannel#begin}. */
    @Override public final void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
                                     CastHand hand, int stage) {
        // The stage argument is ignored. The channel reads SpellPower.stage() itself when it is
        // built.
        StreamChannel.begin(level, caster, patch, this, hand);
    }

    /**
     * Must be above zero, because StreamChannel takes ticks modulo this value.
     */
    public int pulseTicks() { return 10; }
    /**
     * Scaled by the staff factor and charged from the second pulse on.
     */
    public float pulseCost() { return 4f; }
    @Override public int chargeSlowAmp() { return 0; }
    /**
     * Amplifier 1 is Slowness II, applied for the whole channel.
     */
    public int channelSlowAmp() { return 1; }
    public double range() { return 24; }          // channel reach
    public double beamRadius() { return 1.1; }    // channel beam half-thickness

    public void streamStart(ServerLevel level, ServerPlayer caster) {}
    /**
     * One channel step along the beam from {@code origin} to {@code end}.
     * {@code channelTick} is the 0-based channel tick.
     */
    public abstract void streamTick(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 end, Vec3 aim, int channelTick);
    public void streamEnd(ServerLevel level, ServerPlayer caster) {}
    public abstract void streamPulse(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 end, Vec3 aim, java.util.List<LivingEntity> targets);
    /**
     * StreamChannel calls this form. By default it drops channelTick; override it when the pulse
     * needs the tick.
     */
    public void streamPulse(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 end, Vec3 aim, java.util.List<LivingEntity> targets, int channelTick) {
        streamPulse(level, caster, origin, end, aim, targets);
    }
}
