package com.bk.spellcraft.spell;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.compat.irons.IronCastingAnimations;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.gameasset.SpellMotions;
import com.bk.spellcraft.registry.SpellTags;
import com.bk.spellcraft.staff.CastGlow;
import com.bk.spellcraft.staff.Conjure;
import com.bk.spellcraft.staff.StaffSockets;
import com.bk.spellcraft.vfx.Sfx;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Starts a spell cast for a player.
 *
 * <p>Runs server-side only - the animation is pushed to clients via
 * {@link ServerPlayerPatch#playAnimationSynchronized}.
 */
public final class SpellCasting {

    /** Blend modifier for cast animations; zero. */
    public static final float BLEND_MODIFIER = 0F;

    /** The blend from rest into the held charge pose; zero. */
    public static final float CHARGE_ENTER_BLEND = 0F;

    private SpellCasting() {
    }

    /**
     * The resolved cast: which animation plays, and with which hand. Resolved
     * once, before any charging, so the hand cannot flip mid-cast.
     */
    public record Prepared(ServerPlayerPatch patch,
                           AnimationManager.AnimationAccessor<? extends StaticAnimation> clip,
                           Spell.CastHand hand,
                           float sourceOffset) {
        public Prepared(ServerPlayerPatch patch,
                        AnimationManager.AnimationAccessor<? extends StaticAnimation> clip,
                        Spell.CastHand hand) {
            // Casts built this way have no source offset subtracted from motion times.
            this(patch, clip, hand, 0F);
        }
    }

    /** The hand the spell is cast from - wherever the staff is held. */
    public static Spell.CastHand resolveHand(ServerPlayer player) {
        return StaffSockets.castsLeft(player.getMainHandItem(), player.getOffhandItem())
                ? Spell.CastHand.LEFT : Spell.CastHand.RIGHT;
    }

    /**
     * The animation to play: the hand-suffixed clip when one exists, else the
     * shared clip. Null only when the spell names a clip nothing registers.
     */
    public static AnimationManager.AnimationAccessor<? extends StaticAnimation> clipFor(String base,
                                                                                         Spell.CastHand hand) {
        AnimationManager.AnimationAccessor<? extends StaticAnimation> handClip =
                AnimationManager.byKey(base + (hand == Spell.CastHand.LEFT ? "_left" : "_right"));
        // For base "x" and the left hand, "x_left" is tried first and "x" is the fallback.
        return handClip != null ? handClip : AnimationManager.byKey(base);
    }

    /** True when neither a right- nor a left-hand variant of the clip is registered. */
    public static boolean bothHanded(String base) {
        // Used by commitResolved to decide that the cast needs the phantom off-hand grip.
        return AnimationManager.byKey(base + "_right") == null
                && AnimationManager.byKey(base + "_left") == null;
    }

    /** The clip a cast animates: a ported source motion's clip, or the spell's
     *  animation resolved by the caster's hand. */
    private static AnimationManager.AnimationAccessor<? extends StaticAnimation> resolveClip(Spell spell,
            Spell.CastHand hand) {
        SpellMotions.Motion motion = SpellMotions.of(spell, hand);
        // A ported motion overrides the spell's own animation name.
        if (motion != null) return motion.full();
        return clipFor(spell.animation(), hand);
    }

    /**
     * Validates and resolves everything a cast needs - without touching mana or
     * animation. Returns null, after telling the player why where applicable,
     * when the cast cannot go ahead.
     */
    public static Prepared prepare(ServerPlayer player, Spell spell) {
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        if (patch == null) {
            player.displayClientMessage(
                    Component.literal("Epic Fight has no grip on this player - cannot cast."), true);
            return null;
        }
        // Magic is cast with the body. Left out of Epic Fight stance a player
        // swings their staff like a plain stick and nothing happens - so say it.
        if (patch.getPlayerMode() != PlayerPatch.PlayerMode.EPICFIGHT) {
            player.displayClientMessage(
                    Component.literal("Switch to Epic Fight stance (R) - spells are cast with the body."), true);
            return null;
        }
        if (!CastingMode.enabled(player)) {
            player.displayClientMessage(Component.translatable(
                    "message.bks_spellcraft.casting_mode.required"), true);
            return null;
        }
        // Returns without a message while another casting animation is running.
        if (IronCastingAnimations.busy(player)) return null;
        if (!catalystAllowed(player, spell)) {
            player.displayClientMessage(Component.literal(spell.catalyst() == Spell.Catalyst.STAFF
                    ? "This spell needs a staff in hand."
                    : "This spell needs a sacred seal in hand."), true);
            return null;
        }
        if (spell.mobility() == Spell.Mobility.LOCKED && !player.onGround()) {
            player.displayClientMessage(Component.literal("Cannot cast this in the air."), true);
            return null;
        }

        // The hand is resolved only after every check has passed, and nothing here spends mana or
        // starts animation.
        Spell.CastHand hand = resolveHand(player);
        AnimationManager.AnimationAccessor<? extends StaticAnimation> clip = resolveClip(spell, hand);
        if (clip == null) {
            // The spell names a clip nothing registers - the animation mod that
            // owned it is absent or incompatible. Make it loud, not invisible.
            SpellCraftMod.LOGGER.warn(
                    "Spell '{}' names animation '{}', which no loaded mod registers - not cast.",
                    spell.id(), spell.animation());
            player.displayClientMessage(Component.literal(
                    "Spell '" + spell.id() + "' is missing its animation (see log)."), true);
            return null;
        }
        return new Prepared(patch, clip, hand);
    }

    /** A clip's duration in server ticks plus two; 0 when it cannot be read. */
    static int clipTicks(AnimationManager.AnimationAccessor<? extends StaticAnimation> clip) {
        try {
            // Converts seconds to ticks with a 2-tick margin, e.g. 1.2s -> 26. Returning 0 lets
            // the caller's max() fall back to the chain ticks.
            return (int) Math.ceil(clip.get().getTotalTime() * 20F) + 2;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Commits a prepared cast at the power {@code stage} the hand reached,
     * paying mana.
     */
    public static void commit(ServerPlayer player, Spell spell, Prepared prepared, int stage) {
        // The public path always pays mana. cast() is the only caller that skips it.
        commit(player, spell, prepared, stage, true);
    }

    private static void commit(ServerPlayer player, Spell spell, Prepared prepared,
            int stage, boolean payMana) {
        // When a source stage cast takes the spell over, the generic path below is skipped.
        if (SourceCasting.begin(player, spell, prepared, payMana, stage)) return;
        commitResolved(player, spell, prepared, stage, payMana);
    }

    /** Grips the cast and hands it to {@link CastRelease} at the release time. */
    static void commitResolved(ServerPlayer player, Spell spell, Prepared prepared,
            int stage, boolean payMana) {
        // Dissolve any conjured item and note whether the off-hand changed.
        ItemStack phantomBefore = player.getOffhandItem().copy();
        Conjure.dissolve(player);
        boolean phantomRemoved = !ItemStack.isSameItemSameComponents(
                phantomBefore, player.getOffhandItem());
        SpellMotions.Motion motion = SpellMotions.of(spell, prepared.hand());
        // The off-hand is gripped for left-hand casts, two-handed motions, or clips with no handed
        // variant.
        if (prepared.hand() == Spell.CastHand.LEFT || (motion != null
                ? motion.bothHands() : bothHanded(spell.animation()))) {
            // The grip lasts the longer of chain window and clip, plus 4 ticks for stream spells,
            // e.g. max(6, 26) + 4 = 30. The |= keeps a removal already caused by dissolve.
            phantomRemoved |= PhantomGrip.grip(
                    player, Math.max(Math.max(1, spell.chainOpenTicks()), clipTicks(prepared.clip()))
                            + (spell instanceof StreamSpell ? 4 : 0));
        }
        SourceStages.Cue cue = SourceStages.cue(prepared.clip());
        // Release priority is source cue, then castDelay (6 ticks = 0.3s), then motion release
        // minus offset. startAnimation repeats this order and must match it.
        float release = cue != null ? cue.release()
                : motion == null
                ? spell.castDelay() / 20F
                : motion.releaseTime() - prepared.sourceOffset();
        // Clamped because the source offset can exceed the motion's release time.
        CastRelease.begin(player, spell, prepared, stage, Math.max(0F, release), payMana, phantomRemoved);
    }

    /** Locks aim and chain, plays the cast animation and starts the glow. */
    static void startAnimation(ServerPlayer player, Spell spell, Prepared prepared) {
        // Re-casting the clip a source cast just released keeps the current aim;
        // anything else locks a fresh one.
        if (SourceStages.cue(prepared.clip()) != null
                && SourceCasting.releasedClip(player) == prepared.clip()) {
            CastAim.renew(player);
        } else {
            CastAim.lock(player);
        }
        SpellMotions.Motion motion = SpellMotions.of(spell, prepared.hand());
        SourceStages.Cue cue = SourceStages.cue(prepared.clip());
        // Same priority as release: source cue, then chainOpenTicks in seconds, then the motion's
        // chain time minus offset.
        float chain = cue != null
                ? cue.chain()
                : motion == null ? spell.chainOpenTicks() / 20F
                : motion.chainTime() - prepared.sourceOffset();
        ChainLock.lockAnimation(player, prepared, Math.max(0F, chain));
        prepared.patch().playAnimationSynchronized(prepared.clip(), 0f);
        CastGlow.begin(player, spell, prepared.clip());
        float release = cue != null ? cue.release()
                : motion == null ? spell.castDelay() / 20F
                : motion.releaseTime() - prepared.sourceOffset();
        if (spell.group() == AnimationGroup.STAFF_SWING && release > 0)
            SkillGate.lockSwing(player, (int) Math.ceil(release * 20F) + 2);
    }

    /** The sound family for a spell's school. */
    public static Sfx.Family soundFamily(Spell spell) {
        return switch (spell.school()) {
            case FIRE -> Sfx.Family.FIRE;
            case FROST -> Sfx.Family.FROST;
            case BLOOD -> Sfx.Family.BLOOD;
            case CORRUPTION, POISON -> Sfx.Family.POISON;
            case HOLY -> Sfx.Family.HOLY;
            case LIGHTNING -> Sfx.Family.LIGHTNING;
            case SCULK -> Sfx.Family.DARK;
            // Wind maps to NONE rather than GLINT. Schools not listed get GLINT.
            case WIND -> Sfx.Family.NONE;
            default -> Sfx.Family.GLINT;
        };
    }

    /**
     * Casts at the given power stage, clamped to the spell's stage count,
     * without paying mana.
     */
    public static boolean cast(ServerPlayer player, Spell spell, int stage) {
        Prepared prepared = prepare(player, spell);
        if (prepared == null) return false;
        // A spell with no charge band is treated as single-stage. For example, stage 5 on a
        // 3-stage spell becomes 3, and 0 becomes 1.
        int stages = spell.chargeProfile() == null ? 1 : spell.chargeProfile().stages();
        commit(player, spell, prepared, Math.max(1, Math.min(stages, stage)), false);
        return true;
    }

    static boolean holdsCatalyst(LivingEntity caster, Spell.Catalyst need) {
        return switch (need) {
            case NONE -> true;
            // Either hand satisfies the catalyst.
            case STAFF -> caster.getMainHandItem().is(SpellTags.STAVES)
                    || caster.getOffhandItem().is(SpellTags.STAVES);
            case SEAL -> caster.getMainHandItem().is(SpellTags.SEALS)
                    || caster.getOffhandItem().is(SpellTags.SEALS);
        };
    }

    /** Manual casting mode lets non-melee spells skip the catalyst check. */
    static boolean catalystAllowed(ServerPlayer player, Spell spell) {
        // Melee-kind spells still require their catalyst, even in manual mode.
        if (CastingMode.manual(player) && spell.kind() != Spell.Kind.MELEE) return true;
        return holdsCatalyst(player, spell.catalyst());
    }
}
