package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.gameasset.SpellMotions;
import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.staff.CastGlow;
import com.bk.spellcraft.vfx.flight.VolleyState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** Drives StreamSpell channels: keeps the clip playing, ticks and pulses the spell, ends on release or cap. */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class StreamChannel {

    /** Brief lockout after a channel closes. */
    public static final int RECOVERY_TICKS = 8;

    /** State of one running channel. */
    private static final class Channel {
        final ServerPlayer player;
        final ServerPlayerPatch patch;
        final ServerLevel level;
        final StreamSpell spell;
        /** Shared volley for this cast, or null. */
        final VolleyState volley;
        /** Cast power stage, frozen at channel start. */
        final int stage;
        final Spell.CastHand hand;
        /** The clip the channel is bound to. */
        AnimationManager.AnimationAccessor<? extends StaticAnimation> clip;
        /** Two-stage source plan for the active hand, or null. */
        final SourceStages.Plan sourcePlan;
        /** Set once the source cast has switched to its "loop" stage. */
        boolean sourceLoop;
        int ticks;
        boolean released;

        Channel(ServerPlayer player, ServerPlayerPatch patch, StreamSpell spell, Spell.CastHand hand,
                AnimationManager.AnimationAccessor<? extends StaticAnimation> clip) {
            this.player = player; this.patch = patch; this.level = player.serverLevel();
            this.spell = spell;
            // Only the crystal torrent uses a shared volley row.
            this.volley = spell.id().equals("crystal_torrent") ? VolleyState.forRow("torrent") : null;
            this.stage = SpellPower.stage(); this.hand = hand; this.clip = clip;
            this.sourcePlan = SourceStages.of(spell, hand);
        }
    }

    private static final Map<UUID, Channel> ACTIVE = new HashMap<>();
    /** Players who released before their channel started. */
    private static final Set<UUID> PRE_RELEASED = new HashSet<>();
    /** Remaining recovery ticks per player. */
    private static final Map<UUID, Integer> RECOVERY = new HashMap<>();

    private StreamChannel() {}

    public static void begin(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch,
                             StreamSpell spell, Spell.CastHand hand) {
        SpellMotions.Motion m = SpellMotions.of(spell, hand);
        AnimationManager.AnimationAccessor<? extends StaticAnimation> clip =
                m != null ? m.release() : SpellCasting.clipFor(spell.animation(), hand);
        if (m != null) {
            // Bind to the full motion if it is already playing.
            AnimationPlayer full = patch.getAnimator().getPlayerFor(m.full());
            // Only switch when the playing animation really is the full motion.
            if (full != null && full.getRealAnimation() != null
                    && full.getRealAnimation().get() == m.full().get()) clip = m.full();
        }
        // Two-stage source casts bind to the clip the source cast released into.
        if (SourceStages.of(spell, hand) != null && SourceCasting.releasedClip(caster) != null)
            clip = SourceCasting.releasedClip(caster);
        // Returns without registering, so there is no streamStart, no streamEnd and no recovery
        // window.
        if (clip == null) return; // no clip: nothing to channel
        Channel ch = new Channel(caster, patch, spell, hand, clip);
        // A release that arrived before the channel existed carries over, and the entry is
        // consumed. A stale one can't end a later cast.
        ch.released = PRE_RELEASED.remove(caster.getUUID());
        ACTIVE.put(caster.getUUID(), ch);
        // Started after the put, so streamStart already sees the player as active.
        withContext(ch, () -> spell.streamStart(level, caster));
    }

    /** Player let go — the channel ends once it has run at least one pulse period. */
    public static void release(ServerPlayer player) {
        Channel ch = ACTIVE.get(player.getUUID());
        // With no active channel, the release is remembered for the next begin.
        if (ch != null) ch.released = true;
        else PRE_RELEASED.add(player.getUUID());
    }

    /** Drops a pending release recorded before the channel started. */
    public static void clearPreRelease(ServerPlayer player) { PRE_RELEASED.remove(player.getUUID()); }

    /**
     * True during recovery as well as while channelling.
     */
    public static boolean busy(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID()) || RECOVERY.containsKey(player.getUUID());
    }

    /** Actively channelling (not just recovering). */
    public static boolean active(ServerPlayer player) { return ACTIVE.containsKey(player.getUUID()); }

    /** This player's active stream's shared volley, or null. */
    public static VolleyState volley(ServerPlayer player) {
        Channel ch = ACTIVE.get(player.getUUID());
        return ch == null ? null : ch.volley;
    }

    public static void endNow(ServerPlayer player) {
        Channel ch = ACTIVE.get(player.getUUID());
        if (ch != null) finish(ch, true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Decay recovery windows, then keep active channels bound/ticking.
        if (!RECOVERY.isEmpty()) {
            // Decay runs before this tick's finishes. A fresh RECOVERY_TICKS of 8 keeps the player
            // busy for the next 8 server ticks.
            RECOVERY.replaceAll((u, t) -> t - 1);
            RECOVERY.values().removeIf(t -> t <= 0);
        }
        if (ACTIVE.isEmpty()) return;
        // Iterate a copy, because finish removes entries from ACTIVE and spell callbacks may end
        // or start channels while the loop is running.
        for (Channel ch : List.copyOf(ACTIVE.values())) {
            ServerPlayer p = ch.player;
            // Skip a channel that was finished or replaced earlier in this same pass.
            if (ACTIVE.get(p.getUUID()) != ch) continue;
            if (p.isRemoved() || !p.isAlive() || p.level() != ch.level || !CastingMode.enabled(p)
                    || !SpellCasting.catalystAllowed(p, ch.spell)) { finish(ch, false); continue; }
            // Renew the cast aim every tick for source casts.
            if (ch.sourcePlan != null) CastAim.renew(p);
            AnimationPlayer anim = ch.patch.getAnimator().getPlayerFor(ch.clip);
            // Two-stage source cast: once the current clip reaches its handoff, switch to the "loop" stage.
            if (anim != null && ch.sourcePlan != null && !ch.sourceLoop
                    && ch.sourcePlan.stage("loop") != null
                    && anim.getRealAnimation() != null
                    && anim.getRealAnimation().get() == ch.clip.get()
                    && !anim.getAnimation().get().isLinkAnimation()) {
                SourceStages.Cue lc = SourceStages.cue(ch.clip);
                // The 1e-5 tolerance lets a float elapsed time that lands exactly on the handoff
                // still count.
                if (lc != null && anim.getElapsedTime() + lc.offset() + 1e-5f >= lc.stage().handoff()) {
                    ch.clip = ch.sourcePlan.stage("loop").full();
                    ch.sourceLoop = true;
                    ch.patch.playAnimationSynchronized(ch.clip, 0.0f);
                    // Re-fetch for the new clip. The stale player would fail the clip check below
                    // and end the channel.
                    anim = ch.patch.getAnimator().getPlayerFor(ch.clip); // the new clip's player
                }
            }
            // The channel ends when its clip finishes or another animation has taken over the
            // player.
            if (anim == null || anim.isEnd() || anim.getRealAnimation() == null
                    || anim.getRealAnimation().get() != ch.clip.get()) { finish(ch, false); continue; }
            StreamSpell spell = ch.spell;
            ServerLevel level = (ServerLevel) p.level();
            // pulseTicks must be positive, since % by zero throws. Pulses fall on ticks 0, 10, 20…
            // at the default of 10.
            boolean pulse = ch.ticks % spell.pulseTicks() == 0;
            // The tick-0 pulse is free. With the defaults, a full 200-tick channel makes 20 pulses
            // and pays for 19, each costing staffFactor × 4.
            if (pulse && ch.ticks > 0) {
                if (!SpellMana.tryConsume(p, SpellMana.staffFactor(p) * spell.pulseCost())) {
                    p.displayClientMessage(Component.literal("Mana exhausted."), true);
                    // Hold stops the clip at once instead of letting it play out.
                    finish(ch, true);
                    continue;
                }
            }
            Vec3 aim = CastAim.captureRelease(p, ch.hand);
            Vec3 from = SpellFx.handOrigin(p, ch.hand);
            Vec3 to = from.add(aim.scale(spell.range()));
            HitResult bh = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            Vec3 hit = bh.getLocation();
            // Short slow renewed every channel tick, so it drops off soon after the channel ends.
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, spell.channelSlowAmp(), false, false, false));
            PhantomGrip.extend(p, 4);
            // Ticks and pulses run inside the cast's power context.
            withContext(ch, () -> spell.streamTick(level, p, from, hit, aim, ch.ticks));
            if (ACTIVE.get(p.getUUID()) != ch) continue;   // the tick ended the channel
            CastGlow.renew(p, spell, ch.ticks);
            if (pulse) withContext(ch, () -> spell.streamPulse(level, p, from, hit, aim,
                    targetsAlong(level, p, from, hit, spell.beamRadius()), ch.ticks));
            if (ACTIVE.get(p.getUUID()) != ch) continue;   // the pulse ended the channel
            ch.ticks++;
            // A release ends the channel only once pulseTicks ticks have run. A tap at tick 3 ends
            // it after tick 9, having made only the free pulse.
            if (ch.ticks >= StreamSpell.MAX_CHANNEL_TICKS || (ch.released && ch.ticks >= spell.pulseTicks()))
                finish(ch, true);
        }
    }

    /** Runs {@code r} inside the cast's power stage and Impact context. */
    private static void withContext(Channel ch, Runnable r) {
        // Every callback uses the stage frozen at channel start, not the current one.
        SpellPower.withStage(ch.stage, () -> Impact.with(ch.player, ch.spell.impact(ch.stage), r));
    }

    private static void finish(Channel ch, boolean hold) {
        // Remove first, so a re-entrant finish for the same channel does nothing.
        if (!ACTIVE.remove(ch.player.getUUID(), ch)) return;
        // Stop the clip when asked; otherwise let it end on its own.
        if (hold) ch.patch.stopPlaying(ch.clip);
        PhantomGrip.release(ch.player);
        CastGlow.stop(ch.player);
        withContext(ch, () -> ch.spell.streamEnd(ch.level, ch.player));
        // Every finish opens recovery, whatever the cause.
        RECOVERY.put(ch.player.getUUID(), RECOVERY_TICKS);
    }

    /** Living entities a beam passes through — within radius of the from→to segment. */
    public static List<LivingEntity> targetsAlong(ServerLevel level, LivingEntity caster,
                                                  Vec3 from, Vec3 to, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // The extra 1-block margin on the broad query keeps it from dropping entities that the
        // precise test below would accept.
        AABB box = new AABB(from, to).inflate(radius + 1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (e == caster || !e.isAlive()) continue;
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            net.minecraft.world.phys.AABB hb = e.getBoundingBox().inflate(radius);
            // Segment intersects the inflated hitbox (not just its centre point).
            boolean near = hb.contains(from) || hb.clip(from, to).isPresent();
            // Line of sight is tested to the entity's mid-height, so a walled-off entity is
            // skipped even if the beam passes through its box.
            boolean vis = level.clip(new ClipContext(from, c,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS;
            if (near && vis) out.add(e);
        }
        return out;
    }

    public static boolean inRecovery(ServerPlayer player) {
        return RECOVERY.containsKey(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        Channel ch = ACTIVE.get(id);
        // finish puts a RECOVERY entry, so the removals below must come after it.
        if (ch != null) finish(ch, false);
        PRE_RELEASED.remove(id);
        RECOVERY.remove(id);
    }
}
