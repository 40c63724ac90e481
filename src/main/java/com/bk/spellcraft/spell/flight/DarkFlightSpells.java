/*
 * Defines the dark-school spells as nested Spell subclasses, each giving a display name, mana cost
 * and base damage, plus a cast method that hands the real work to the flight helpers. Most spells
 * go through PageCast.cast with a PageSpells row key, the cast stage, damage(), two numeric tuning
 * values and an optional target. Soul Breath instead sprays from the hand and applies wither
 * nearby, and Abyss Eruption sends a surge along the ground. Entity-capable spells forward the
 * player cast to castEntity, so players and NPCs share one path. No mutable state is kept
 * anywhere.
 */
package com.bk.spellcraft.spell.flight;

import com.bk.spellcraft.spell.AnimationGroup;
import com.bk.spellcraft.spell.GroundStrikeSpell;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpewSpell;
import com.bk.spellcraft.spell.ThrownSpell;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightSpells;
import com.bk.spellcraft.vfx.flight.PageCast;
import com.bk.spellcraft.vfx.flight.PageSpells;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Dark flight spells: the Deep Soul tiers, Great Souls of Dregs, Stars of Ruin, the Night orbs,
 * Soul Breath and Abyss Eruption.
 */
public final class DarkFlightSpells {

    /**
     * Private so the class is never instantiated; it only groups the nested spell types.
     */
    private DarkFlightSpells() {
    }

    /** The Deep Souls — a dark orb cast from a page row with its own damage, range and blast radius. */
    abstract static class Soul extends Spell {

        /**
         * name is what displayName returns; page is the key passed to PageSpells.row to pick the
         * cast's row.
         */
        final String name, page;
        final float mana, dmg;
        final double range, blast;

        /**
         * Parameter order is mana, damage, range, blast, so DeepSoul's 20, 12, 26, 3 means 20
         * mana, 12 base damage, range 26 and blast 3.
         */
        Soul(String id, String name, String page, float mana, float dmg, double range, double blast) {
            super(id);
            this.name = name;
            this.page = page;
            this.mana = mana;
            this.dmg = dmg;
            this.range = range;
            this.blast = blast;
        }

        @Override public AnimationGroup group() { return AnimationGroup.STAFF_SWING; }
        @Override public String displayName() { return name; }
        @Override public float baseManaCost() { return mana; }
        @Override public float baseDamage() { return dmg; }

        /**
         * PageCast.cast takes blast before range, the reverse of the constructor order, so
         * swapping them here would silently mix up radius and reach. The final null is where Stars
         * of Ruin passes a chosen foe.
         */
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int stage) {
            // This passes damage(), like the other page casts here.
            PageCast.cast(level, caster, PageSpells.row(page), stage, damage(), blast,
                    range, null);
        }
    }

    /** Deep Soul — a hurled dark orb with a small burst on impact. */
    public static final class DeepSoul extends Soul {
        public DeepSoul() { super("deep_soul", "Deep Soul", "deepsoul", 20, 12, 26, 3); }
    }

    /** Great Deep Soul — a stronger hurled orb with a bigger burst. */
    public static final class GreatDeepSoul extends Soul {
        /**
         * Every tuning value is above DeepSoul's: 34 mana against 20, 19 damage against 12, range
         * 28 against 26, blast 4 against 3.
         */
        public GreatDeepSoul() { super("great_deep_soul", "Great Deep Soul", "greatsoul", 34, 19, 28, 4); }
    }

    /** Great Souls of Dregs — a page cast of heavy souls. */
    public static final class GreatSoulsOfDregs extends Spell {
        public GreatSoulsOfDregs() { super("great_souls_of_dregs"); }

        @Override public AnimationGroup group() { return AnimationGroup.STAFF_SWING; }
        @Override public String displayName() { return "Great Soul Dregs"; }
        @Override public float baseManaCost() { return 50; }
        @Override public float baseDamage() { return 9; }

        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int stage) {
            // 2.6 and 30 fill the same two slots that Soul fills with its blast and range fields,
            // and no foe is given.
            PageCast.cast(level, caster, PageSpells.row("dregs"), stage, damage(), 2.6, 30,
                    null);
        }
    }

    /** Stars of Ruin — a page cast aimed at a foe within 32 blocks. Entity-capable. */
    public static final class StarsOfRuin extends Spell {
        public StarsOfRuin() { super("stars_of_ruin"); }

        @Override public AnimationGroup group() { return AnimationGroup.STAFF_SWING; }
        @Override public String displayName() { return "Stars of Ruin"; }
        @Override public float baseManaCost() { return 56; }
        @Override public float baseDamage() { return 4; }
        /**
         * A ServerPlayer and its patch are valid arguments for castEntity, so a player cast and an
         * NPC cast both run the same code.
         */
        @Override public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int stage) {
            castEntity(level, caster, patch, hand, stage);
        }

        @Override public boolean supportsNpc() { return true; }
        /**
         * The 1.2 and 28 here match the two values castEntity gives PageCast, so a change to one
         * should be made to the other.
         */
        @Override public NpcFlight npcFlight() { return new NpcFlight("ruin", 1.2, 28); }
        @Override
        public void castEntity(ServerLevel level, LivingEntity caster, LivingEntityPatch<?> patch, CastHand hand, int stage) {
            // The 32 given to the foe search is larger than the 28 passed as the cast value, so
            // the chosen target can lie a little beyond that figure.
            PageCast.cast(level, caster, PageSpells.row("ruin"), stage, damage(), 1.2, 28,
                    FlightCast.foe(level, caster, patch, 32));
        }
    }

    /** Night Shard — a single quick shard of the dark. Entity-capable. */
    public static final class NightShard extends ThrownSpell {
        public NightShard() { super("night_shard"); }
        @Override public String displayName() { return "Night Shard"; }
        @Override public float baseManaCost() { return 6; }
        @Override public float baseDamage() { return 6; }
        @Override public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int stage) {
            castEntity(level, caster, patch, hand, stage);
        }

        @Override public boolean supportsNpc() { return true; }
        /**
         * 1.2 and 30 match the values passed to PageCast in castEntity below.
         */
        @Override public NpcFlight npcFlight() { return new NpcFlight("nightshard", 1.2, 30); }
        @Override
        public void castEntity(ServerLevel level, LivingEntity caster, LivingEntityPatch<?> patch, CastHand hand, int stage) {
            PageCast.cast(level, caster, PageSpells.row("nightshard"), stage, damage(), 1.2, 30,
                    null);
        }
    }

    /** Night Comet — a heavy comet with a burst on impact. Entity-capable. */
    public static final class NightComet extends ThrownSpell {
        public NightComet() { super("night_comet"); }
        @Override public String displayName() { return "Night Comet"; }
        @Override public float baseManaCost() { return 22; }
        @Override public float baseDamage() { return 16; }
        @Override public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int stage) {
            castEntity(level, caster, patch, hand, stage);
        }

        @Override public boolean supportsNpc() { return true; }
        /**
         * 3.0 and 34 match castEntity's PageCast arguments; keep them in step.
         */
        @Override public NpcFlight npcFlight() { return new NpcFlight("nightcomet", 3.0, 34); }
        @Override
        public void castEntity(ServerLevel level, LivingEntity caster, LivingEntityPatch<?> patch, CastHand hand, int stage) {
            PageCast.cast(level, caster, PageSpells.row("nightcomet"), stage, damage(), 3.0, 34,
                    null);
        }
    }

    /** Soul Breath — a spew that withers targets near the hand; charged, it reaches further and hits harder. */
    public static final class SoulBreath extends SpewSpell {
        public SoulBreath() { super("soul_breath"); }
        @Override public String displayName() { return "Soul Breath"; }
        @Override public float baseManaCost() { return 10; }
        @Override public float baseDamage() { return 5; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int stage) {
            // A stage above 1 counts as charged: at stage 2 the reach is 3.0 and damage is
            // multiplied by 1.3, so a damage() of 5 becomes 6.5. At stage 1 the reach is 2.4 and
            // damage stays unchanged.
            FlightCast.handSpew(level, caster, FlightSpells.SOUL_BREATH.charged(stage > 1), stage > 1 ? 3.0 : 2.4, damage() * (stage > 1 ? 1.3f : 1f));
            for (LivingEntity t : Bursts.targets(level, caster, FlightCast.hand(caster, 1.6), 2.4))
                t.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
            // The sound plays at the caster's position after the damage and effects have been
            // applied.
            FlightCast.sounds(level, FlightSpells.SOUL_BREATH, caster.position(), false);
        }
    }

    /** Abyss Eruption — dark flame erupts from the ground along a line; charged, the line is longer. */
    public static final class AbyssEruption extends GroundStrikeSpell {
        public AbyssEruption() { super("abyss_eruption"); }
        @Override public String displayName() { return "Abyss Eruption"; }
        @Override public float baseManaCost() { return 30; }
        @Override public float baseDamage() { return 10; }
        @Override
        public void cast(ServerLevel level, ServerPlayer caster, ServerPlayerPatch patch, CastHand hand, int stage) {
            // Only the first number depends on charge, 14 above stage 1 and 10 otherwise; the
            // other tuning values and damage() are the same for every stage.
            FlightCast.surgeLine(level, caster, FlightSpells.ABYSS, stage > 1 ? 14 : 10, 3, 1.4, 1.25f, damage(), 1.8);
            FlightCast.sounds(level, FlightSpells.ABYSS, caster.position(), false);
        }
    }
}
