package com.bk.spellcraft.spell.spells;

import com.bk.spellcraft.spell.StreamChannel;
import com.bk.spellcraft.spell.StreamSpell;
import com.bk.spellcraft.vfx.Sfx;
import com.bk.spellcraft.vfx.effect.Bursts;
import com.bk.spellcraft.vfx.flight.FlightPacket;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.PageSpells;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <p>Sustained-beam page builds — Golden Ray and Lance of Light. They subclass
 * {@link StreamSpell} (shared hold+pulse cadence) and share one tick surface;
 * the row drives the beam's length/width and its visual.</p>
 */
public class PageBeamSpell extends StreamSpell {

    private final String name;
    private final String rowKey;
    /**
     * These are per-build tuning values. The two factories below fix them.
     */
    private final float mana, pulse, dmg;
    private final int pulseTicks, slow;
    private final Sfx.Family family;

    public PageBeamSpell(String id, String name, String rowKey,
                         float mana, float pulse, int pulseTicks, float damage,
                         int slow, Sfx.Family family) {
        super(id);
        this.name = name;
        this.rowKey = rowKey;
        this.mana = mana;
        this.pulse = pulse;
        this.pulseTicks = pulseTicks;
        this.dmg = damage;
        this.slow = slow;
        this.family = family;
    }

    // ===== the two page builds =====

    /** Golden Ray — cheap holy beam with light pulses. */
    public static PageBeamSpell goldenRay() {
        // Arguments in order: mana 18, pulse cost 3, a pulse every 4 ticks, damage 5, slow
        // amplifier 1.
        return new PageBeamSpell("golden_ray", "Golden Ray", "holyray",
                18f, 3f, 4, 5f, 1, Sfx.Family.HOLY);
    }

    /** Lance of Light — heavy holy beam; the costly sustained strike. */
    public static PageBeamSpell lanceOfLight() {
        // Mana 45, pulse cost 6, a pulse every 5 ticks, damage 12, slow amplifier 2.
        return new PageBeamSpell("lance_of_light", "Lance of Light", "holylance",
                45f, 6f, 5, 12f, 2, Sfx.Family.HOLY);
    }

    /** This build's row from the page catalog (data-driven). */
    private PageSpells.Row row() { return PageSpells.row(rowKey); }

    // ===== StreamSpell tuning =====

    @Override public String displayName() { return name; }
    @Override public float baseManaCost() { return mana; }
    @Override public float pulseCost() { return pulse; }
    @Override public int pulseTicks() { return pulseTicks; }
    @Override public double range() { return 40.0; }
    /**
     * Hit radius is half the beam width plus 0.35. The default width of 0.9 gives 0.8. It reads
     * the same "width" key and default as the drawn beam.
     */
    @Override public double beamRadius() { return row().sub("beam").f("width", 0.9f) * 0.5 + 0.35; }
    @Override public int channelSlowAmp() { return slow; }
    @Override public float baseDamage() { return dmg; }

    // ===== the one tick surface =====

    /** The row's flight spec (data-driven). */
    private FlightSpec spec() { return row().spec(); }

    /** Channel start — gather sound at the caster (Sfx). */
    @Override public void streamStart(ServerLevel level, ServerPlayer caster) {
        Sfx.moment(level, caster.position(), family, Sfx.Moment.BEAM_GATHER);
    }

    /** Channel end — one {@code beam_end} packet closes the beam. */
    @Override public void streamEnd(ServerLevel level, ServerPlayer caster) {
        FlightPacket.beamEnd(level, caster.getId(), caster.position());
    }

    /** Beam segment — drawn each tick until the row's beam length is reached. */
    @Override
    public void streamTick(ServerLevel level, ServerPlayer caster,
                           Vec3 eye, Vec3 end, Vec3 look, int tick) {
        int len = row().sub("beam").i("len", 24);
        // Once the tick count reaches "len" (default 24), the channel ends on that tick and no
        // segment is drawn.
        if (tick >= len) {                               /* beam full length: spell ends */
            StreamChannel.endNow(caster);
            return;
        }
        // Width uses the same key and default as beamRadius(), so the visual and the hit area
        // change together.
        FlightPacket.beam(level, caster.getId(), spec(), eye, end, row().sub("beam").f("width", 0.9f));
    }

    /** Sustain pulse — damages every target on the beam and sounds at the strike point. */
    @Override
    public void streamPulse(ServerLevel level, ServerPlayer caster,
                            Vec3 eye, Vec3 end, Vec3 look, List<LivingEntity> targets) {
        // Each listed target takes damage() once per pulse, and the sound plays once per pulse
        // whether or not any targets were hit.
        for (LivingEntity t : targets) Bursts.hurtOne(caster, t, damage());
        Sfx.moment(level, end, family, Sfx.Moment.BEAM_FIRE, 0.8f);
    }
}
