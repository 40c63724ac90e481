/*
 * Runs Comet Azur as a channelled beam whose look and reach come from the cached "azur" page row.
 * The stream hooks draw the beam each tick. Each pulse, with a pulseTicks of 5 and a cost of 7
 * mana, damages the targets it is given and plays the impact sound when something was struck or
 * terrain cut the beam short. Each ServerPlayer override casts the player to LivingEntity and
 * forwards to the shared overloads, and the NPC path only starts a channel.
 */
package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.spell.NpcCasting;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.StreamSpell;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.flight.FlightCast;
import com.bk.spellcraft.vfx.flight.FlightPacket;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.PageSpells;
import com.bk.spellcraft.vfx.flight.SpellTravel;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * <h2>Comet Azur — a channelled beam</h2>
 * <p>
 * A {@link StreamSpell}: the beam is redrawn every tick and damages every struck
 * target on each pulse. The player hooks forward to the {@link LivingEntity}
 * versions, which NPC casters share.
 */
public class CometAzurSpell extends StreamSpell {
    /**
     * Looked up once; the beam width, impact scale and flight spec used below all come from it.
     */
    private static final PageSpells.Row ROW = PageSpells.row("azur");

    public CometAzurSpell() {
        super("comet_azur");
    }

    @Override public String displayName() { return "Comet Azur"; }
    @Override public float baseManaCost() { return 55F; }
    @Override public float pulseCost() { return 7F; }
    @Override public int pulseTicks() { return 5; }
    @Override public double range() { return SpellTravel.range(42.0); }
    /**
     * Half the beam's drawn width plus 0.35 times the spec's impact scale; with the default width
     * 1.3 and an impact scale of 1 this is 0.65 + 0.35 = 1.0.
     */
    @Override public double beamRadius() { return ROW.sub("beam").f("width", 1.3f) * 0.5 + 0.35 * ROW.spec().impactScale(); }
    @Override public int channelSlowAmp() { return 2; }
    @Override public float baseDamage() { return 14.0F; }

    private static FlightSpec spec() {
        return ROW.spec();
    }

    public void streamStart(ServerLevel level, LivingEntity caster) {
        // Plays the spec's sounds at the caster with the flag false; a pulse makes the same call
        // with true at the hit point.
        FlightCast.sounds(level, spec(), caster.position(), false);
    }

    public void streamEnd(ServerLevel level, LivingEntity caster) {
        FlightPacket.beamEnd(level, caster.getId(), caster.position());
    }

    public void streamTick(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 hit, Vec3 dir, int tick) {
        // Sends the beam from its origin to where it stopped, drawn at the row's width, or 1.3
        // when the row sets none.
        FlightPacket.beam(level, caster.getId(), spec(), from, hit, ROW.sub("beam").f("width", 1.3f));
    }

    // The first pulse of a channel uses the "opening" impact, later ones "sustained".
    public void streamPulse(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 hit, Vec3 dir,
                            java.util.List<LivingEntity> struck, int channelTick) {
        var impact = SpellCombatProfiles.componentImpact(
            this, channelTick == 0 ? "opening" : "sustained", 1);
        // The chosen impact profile wraps the plain pulse, so the damage it deals is dealt under
        // that profile.
        Impact.with(caster, impact, () -> streamPulse(level, caster, from, hit, dir, struck));
    }

    public void streamPulse(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 hit, Vec3 dir,
                            java.util.List<LivingEntity> struck) {
        // Every listed target takes damage() on every pulse, so a target held in the beam is hit
        // once per pulse.
        for (LivingEntity target : struck) {
            Bursts.hurtOne(caster, target, damage());
        }
        // The beam ended short of its full range, so it hit terrain.
        boolean blocked = from.distanceToSqr(hit) < range() * range() - 1e-6;
        if (blocked || !struck.isEmpty()) {
            FlightCast.sounds(level, spec(), hit, true);
        }
    }

    @Override
    public void streamStart(ServerLevel level, ServerPlayer caster) {
        // The cast makes the call resolve to the LivingEntity overload; without it the call would
        // choose this override again and recurse without end.
        streamStart(level, (LivingEntity) caster);
    }

    @Override
    public void streamEnd(ServerLevel level, ServerPlayer caster) {
        streamEnd(level, (LivingEntity) caster);
    }

    @Override
    public void streamTick(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit, Vec3 dir, int tick) {
        streamTick(level, (LivingEntity) caster, from, hit, dir, tick);
    }

    @Override
    public void streamPulse(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit, Vec3 dir,
                            List<LivingEntity> struck, int channelTick) {
        streamPulse(level, (LivingEntity) caster, from, hit, dir, struck, channelTick);
    }

    @Override
    public void streamPulse(ServerLevel level, ServerPlayer caster, Vec3 from, Vec3 hit, Vec3 dir,
                            List<LivingEntity> struck) {
        streamPulse(level, (LivingEntity) caster, from, hit, dir, struck);
    }

    @Override public boolean supportsNpc() { return true; }

    @Override
    public void castEntity(ServerLevel level, LivingEntity caster, LivingEntityPatch<?> patch,
                           Spell.CastHand hand, int charge) {
        // NPCs get no pulse from here; this only starts their channel.
        NpcCasting.startChannel(caster);
    }
}
