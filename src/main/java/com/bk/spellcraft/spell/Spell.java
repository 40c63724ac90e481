package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.gameasset.SpellMotions;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;

import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * One castable spell: a mana cost, a charge profile, and an effect.
 *
 * <h3>Charging</h3>
 * The spell's {@link ChargeProfile} defines a charge band - the moment the player
 * <i>releases</i> maps to a stage in {@code [1, stages]}, and the spell resolves at
 * that power. A release at or before the band's start always casts stage 1.
 */
public abstract class Spell {

    /** What the player must hold to cast a spell. */
    public enum Catalyst { NONE, STAFF, SEAL }

    /** Whether the caster may cast while airborne. */
    public enum Mobility { LOCKED, MOBILE }

    /** Which hand the staff occupies - the cast plays that hand's animation. */
    public enum CastHand { RIGHT, LEFT }

    /** A spell's charge band, in server ticks. {@code stages} releasable levels; a
     *  hold reaching {@code maxTicks} is always the strongest. Stages are spaced
     *  evenly across the window between {@code minTicks} and {@code maxTicks}. */
    public record ChargeProfile(int minTicks, int maxTicks, int stages) {

        /** Two stages, drawn up between 0.5s and 1.5s. */
        public static ChargeProfile twoStage() {
            // Two stages over a 20-tick window: stage 2 is reached at 20 ticks (1.0s), midway
            // through.
            return new ChargeProfile(10, 30, 2);
        }

        /** Three stages, drawn up between 0.5s and 2.25s. */
        public static ChargeProfile threeStage() {
            // Three stages over a 35-tick window: stage 2 from about 22 ticks, stage 3 from about
            // 34.
            return new ChargeProfile(10, 45, 3);
        }

        /** A fixed-duration cast with no power stages. */
        public static ChargeProfile fixed(int ticks) {
            // Equal start and end, so stageFor returns 1 at any hold length and never divides by a
            // zero window.
            return new ChargeProfile(ticks, ticks, 1);
        }

        /** A fixed three-tick cast. */
        public static ChargeProfile shortest() {
            return fixed(3);
        }

        /** Power stage reached when released after {@code elapsedTicks} of holding. */
        public int stageFor(long elapsedTicks) {
            // The full-hold check runs before the start check. When minTicks equals maxTicks, a
            // hold of that length gives the top stage, and the zero window below is never reached.
            if (elapsedTicks >= maxTicks) return stages;
            if (elapsedTicks <= minTicks) return 1;
            double window = maxTicks - minTicks;
            // For twoStage, a 15-tick hold gives 1 + (5 * 2 / 20 = 0.5 -> 0) = stage 1. The min()
            // caps the result at stages.
            return Math.min(stages, 1 + (int) ((elapsedTicks - minTicks) * stages / window));
        }
    }

    private final String id;
    /**
     * Filled on first call to displayName(), then reused.
     */
    private String defaultDisplayName;

    protected Spell(String id) {
        this.id = id;
    }

    /** Stable registry/lang id, e.g. {@code wind_manipulation}. */
    public final String id() {
        return id;
    }

    /** English fallback name derived from the id. */
    public String displayName() {
        if (defaultDisplayName == null) {
            String pretty = id.replace('_', ' ');
            // Only the first character is capitalised, e.g. wind_manipulation -> "Wind
            // manipulation". charAt(0) needs a non-empty id.
            defaultDisplayName = Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
        }
        return defaultDisplayName;
    }

    /** Elemental school, looked up from the id. */
    public final SpellLore.School school() {
        return SpellLore.school(id);
    }

    /** Journey tier, looked up from the id. */
    public final SpellLore.Tier tier() {
        return SpellLore.tier(id);
    }

    public abstract AnimationGroup group();

    /** Base animation name; by default the group's clip. */
    public String animation() {
        return group().clip();
    }

    /**
     * Execute the spell's effect for a player caster.
     *
     * @param hand which hand the staff is in - effects may cast from that side
     * @param stage 1-based release stage - scales the effect's power
     */
    public abstract void cast(ServerLevel level, ServerPlayer player, ServerPlayerPatch patch, CastHand hand, int stage);

    /** Projectile flight data used when an NPC casts this spell. */
    public record NpcFlight(String row, double blast, double range) {}

    /** Whether this spell should be offered to NPC casters. */
    public boolean supportsNpc() {
        return false;
    }

    public NpcFlight npcFlight() {
        return null;
    }

    /**
     * The NPC half of this spell - the effect an entity casting it produces.
     * Spells without an NPC adapter throw.
     */
    public void castEntity(ServerLevel level, LivingEntity caster,
            LivingEntityPatch<?> patch, CastHand hand, int stage) {
        // Callers reach this default for any spell that does not override castEntity.
        throw new UnsupportedOperationException("No NPC effect adapter for " + id());
    }

    /**
     * Per-server-tick hook while the caster holds the cast. Does nothing by default.
     *
     * @param stage the charge stage currently held
     * @param elapsedTicks ticks held so far
     */
    public void chargeTick(ServerLevel level, ServerPlayer caster, int stage, long elapsedTicks) {
    }

    /** Mana this spell costs, as adjusted by {@link SpellCombatProfiles}. */
    public final float manaCost() {
        // Subclasses tune baseManaCost(), and this adjusted value is what the spell actually
        // costs.
        return SpellCombatProfiles.mana(this, baseManaCost());
    }

    /** Unadjusted mana baseline for this spell. */
    public float baseManaCost() {
        return 10F;
    }

    /**
     * Server ticks from the cast block to the spell's effect - the length of
     * its animation's windup. No spell is instant.
     */
    public int castDelay() {
        return 6;
    }

    /** What the player must hold to cast this spell. */
    public Catalyst catalyst() {
        return group().requiresStaff() ? Catalyst.STAFF : Catalyst.NONE;
    }

    /** The spell's own charge band; by default the shortest fixed cast. */
    public ChargeProfile charge() {
        return ChargeProfile.shortest();
    }

    /** Whether the caster is frozen or allowed to move during the cast. */
    public Mobility mobility() {
        return Mobility.MOBILE;
    }

    /**
     * The charge band actually executed for this spell. The tuned band's length
     * and stage count are kept, but its start is moved to fit the source stage
     * plan or the spell's motion release time when one exists.
     */
    public final ChargeProfile chargeProfile() {
        ChargeProfile tuned = legacyChargeProfile();
        // Both lookups use the right hand, so the band does not depend on which hand actually
        // casts. The source stage plan takes precedence over a motion.
        SourceStages.Plan authored = SourceStages.of(this, CastHand.RIGHT);
        if (tuned != null && authored != null) {
            // Converts seconds to ticks. The tiny subtraction keeps float error from pushing an
            // exact 0.5s (10 ticks) up to 11. The start is never below 1 tick.
            int minimum = Math.max(1, (int) Math.ceil(authored.initialMinimum() * 20F - 1e-5F));
            return new ChargeProfile(minimum,
                    minimum + Math.max(0, tuned.maxTicks() - tuned.minTicks()),
                    tuned.stages());
        }
        SpellMotions.Motion motion = SpellMotions.of(this, CastHand.RIGHT);
        if (tuned != null && motion != null) {
            // A motion can only delay the start, to 2 ticks past its release. For example, a 0.6s
            // release gives ceil(12) + 2 = 14, so a tuned 10..30 band becomes 14..34.
            int adjusted = Math.max(tuned.minTicks(), (int) Math.ceil(motion.releaseTime() * 20F) + 2);
            return new ChargeProfile(adjusted,
                    adjusted + Math.max(0, tuned.maxTicks() - tuned.minTicks()),
                    tuned.stages());
        }
        // Reached when there is no plan or motion, or no tuned band.
        return tuned;
    }

    /** Charge band chosen by impact category; stream and melee spells keep their own. */
    private ChargeProfile legacyChargeProfile() {
        ChargeProfile explicit = charge();
        // Stream spells and melee-kind spells bypass the category bands and use charge()
        // unchanged.
        if (this instanceof StreamSpell || kind() == Kind.MELEE)
            return explicit;
        return switch (SpellImpacts.category(this)) {
            // 0.3s to 1.5s over two stages.
            case SMALL -> new ChargeProfile(6, 30, 2);
            case MEDIUM -> new ChargeProfile(10, 34, 2);
            // Fireballs keep their own timing but always get three stages.
            case BIG -> SpellImpacts.fireball(this)
                    ? new ChargeProfile(explicit.minTicks(), explicit.maxTicks(), 3)
                    : new ChargeProfile(24, 60, 3);
            case COLOSSAL, PATH -> SpellImpacts.fireball(this)
                    ? new ChargeProfile(explicit.minTicks(), explicit.maxTicks(), 3)
                    : new ChargeProfile(36, 76, 3);
            // The start is kept, and the window is stretched to at least 24 ticks.
            case SPEW -> new ChargeProfile(explicit.minTicks(), Math.max(explicit.maxTicks(), explicit.minTicks() + 24), 3);
            default -> {
                // Only single-stage spells with a charge clip are turned into a charge. For
                // example, shortest() (3,3,1) becomes (6,30,2).
                if (explicit.stages() >= 2 || group().chargeClip() == null)
                    yield explicit;
                int min = Math.max(6, explicit.minTicks());
                yield new ChargeProfile(min, min + 24, 2);
            }
        };
    }

    /** Typed impact for one release stage. */
    public Impact impact(int stage) {
        return SpellCombatProfiles.impact(this, stage, SpellImpacts.of(this, stage));
    }

    /** Damage as adjusted by {@link SpellCombatProfiles}. */
    public final float damage() {
        return SpellCombatProfiles.damage(this, baseDamage());
    }

    /** Unadjusted uncharged stage-1 damage. */
    public float baseDamage() {
        return 6F;
    }

    /** Damage scaled to the release {@code stage} - full power on a fully-held
     *  charge, a softer tap on a quick release. */
    public final float damage(int stage) {
        // The per-stage factor comes from SpellCombatProfiles, with 1.0 passed as its default.
        return damage() * SpellCombatProfiles.chargeScale(id, stage, 1.0F);
    }

    /** Server ticks a casting player may switch away before the chain closes. */
    public int chainOpenTicks() {
        // Defaults to the effect delay, so the chain stays open until the spell fires.
        return castDelay();
    }

    /** Slowness amplifier while charging; {@code -1} by default. */
    public int chargeSlowAmp() {
        return -1;
    }

    /** Queued jumps are discarded while this cast is armed or playing. */
    public boolean blocksJumpWhileCharging() {
        return false;
    }

    /** Interaction class derived from the spell's animation and tier. */
    public enum Kind { MELEE, RANGED, SLOW, ULTIMATE }

    public Kind kind() {
        // Ground strikes are checked before tier, so a master-tier ground strike is SLOW, not
        // ULTIMATE. The default never yields MELEE.
        if (group() == AnimationGroup.GROUND_STRIKE) return Kind.SLOW;
        return tier() == SpellLore.Tier.MASTER
                ? Kind.ULTIMATE : Kind.RANGED;
    }

    /** Lowercase school and kind names. */
    public Set<String> tags() {
        // Set.of rejects duplicates, so a school and a kind with the same name would throw here.
        return Set.of(school().name().toLowerCase(Locale.ROOT),
                kind().name().toLowerCase(Locale.ROOT));
    }
}
