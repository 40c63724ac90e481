package com.bk.spellcraft.staff;

import com.bk.spellcraft.network.CastGlowPacket;
import com.bk.spellcraft.network.ChargeSoundPacket;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;

/**
 * Server-side record of which casters are lit up for the cast glow, with the glow and charge-sound
 * packets sent whenever it starts, renews or stops.
 */
public final class CastGlow {

	private CastGlow() {}

	/** Floor on the auto-attack glow's length, in ticks. */
	private static final int MIN_TICKS = 10;

	/** The charge glow's length, in ticks; renewals use one tick less. */
	private static final int CHARGE_TICKS = 9;

	/** caster → game time the glow runs until. */
	private static final Map<UUID, Long> LIT = new HashMap<>();
	/**
	 * caster → which glow is running: 0 = auto-attack, 1 = melee spew, 2 = ground strike. Absent
	 * reads 0.
	 */
	private static final Map<UUID, Integer> KIND = new HashMap<>();

	/** caster → the spell behind the current glow. Absent reads null. */
	private static final Map<UUID, Spell> SPELL = new HashMap<>();

	/** The spell behind the caster's glow, or null unless the caster is lit. */
	@org.jetbrains.annotations.Nullable
	public static Spell spell(ServerPlayer caster) {
		// Checking the window first means a spell left over from an expired glow reads as null.
		return casting(caster) ? SPELL.get(caster.getUUID()) : null;
	}

	/** Whether {@code caster} is lit up right now (still inside the current glow window). */
	public static boolean casting(ServerPlayer caster) {
		Long end = LIT.get(caster.getUUID());
		// The end is exclusive. A glow lit at tick 100 for 10 ticks is lit through tick 109 but
		// not at tick 110.
		return end != null && caster.serverLevel().getGameTime() < end;
	}

	private static void lit(ServerPlayer caster, int ticks) {
		// Each call overwrites the end time, so a shorter window replaces a longer one.
		LIT.put(caster.getUUID(), caster.serverLevel().getGameTime() + ticks);
	}

	/** The running glow kind: -1 not lit, 0 auto-attack, 1 melee spew, 2 ground strike. */
	public static int kind(ServerPlayer caster) {
		if (!casting(caster)) return -1;
		Integer k = KIND.get(caster.getUUID());
		return k == null ? 0 : k;
	}

	private static int kindOf(@org.jetbrains.annotations.Nullable Spell spell) {
		if (spell == null) return 0;
		// Any group other than MELEE_SPEW or GROUND_STRIKE counts as an auto-attack glow.
		return switch (spell.group()) {
			case MELEE_SPEW -> 1;
			case GROUND_STRIKE -> 2;
			default -> 0;
		};
	}

	/**
	 * Lights the glow for the length of {@code clip} (at least {@link #MIN_TICKS}) and sends the
	 * glow and the school's charge sound.
	 */
	public static void begin(ServerPlayer caster, Spell spell, AnimationManager.AnimationAccessor<? extends StaticAnimation> clip) {
		int ticks = MIN_TICKS;
		try {
			StaticAnimation anim = clip == null ? null : clip.get();
			// Seconds are turned into ticks at 20 per second. A 0.8 s clip gives 16 ticks; a 0.3 s
			// clip gives 6, raised to the floor of 10.
			if (anim != null) ticks = Math.max(MIN_TICKS, Math.round(anim.getTotalTime() * 20f));
		} catch (RuntimeException e) { // accessor failed to resolve — keep the floor
		}
		lit(caster, ticks);
		// spell must be non-null here, because the packet below reads its school.
		KIND.put(caster.getUUID(), kindOf(spell));
		SPELL.put(caster.getUUID(), spell);
		// The final 1 is the glow level. A clip-length glow always sends the lowest level.
		CastGlowPacket.send(caster, spell.school().ordinal(), ticks, 1);
		ChargeSoundPacket.send(caster, ReviewedSpellSounds.school(spell), CHARGE_TICKS);
	}

	/**
	 * Resends the charge sound every 5 game ticks while the caster is lit, without touching the glow.
	 */
	public static void renewSound(ServerPlayer caster, @org.jetbrains.annotations.Nullable Spell spell) {
		if (spell == null || !casting(caster)) return;
		// The test uses game time, not a per-caster counter, so every lit caster resends on the
		// same ticks.
		if (caster.serverLevel().getGameTime() % 5 == 0) {
			ChargeSoundPacket.send(caster, ReviewedSpellSounds.school(spell), CHARGE_TICKS);
		}
	}

	/**
	 * Lights the charge glow. {@code held} is how long the charge has been held and {@code full}
	 * its full length; the glow level climbs from 1 to 3 as the hold grows.
	 */
	public static void charge(ServerPlayer caster, @org.jetbrains.annotations.Nullable Spell spell, long held, int full) {
		if (spell == null) return;
		// With full = 20: held 0 gives 0/20 → level 1, held 7 gives 21/20 → 2, and held 14 gives
		// 42/20 → 3. Any longer hold is capped at 3, and a full of 0 or less stays at 1.
		int level = full <= 0 ? 1
				: 1 + (int) Math.min(2, held * 3 / Math.max(1, full));
		// The charge glow lasts only 9 ticks, so charge must be called again within that window to
		// stay lit.
		lit(caster, CHARGE_TICKS);
		KIND.put(caster.getUUID(), kindOf(spell));
		SPELL.put(caster.getUUID(), spell);
		CastGlowPacket.send(caster, spell.school().ordinal(), CHARGE_TICKS, level);
		ChargeSoundPacket.send(caster, ReviewedSpellSounds.school(spell), CHARGE_TICKS);
	}

	/** Re-stamps the glow window; the glow and sound packets go out only on every fourth {@code tick}. */
	public static void renew(ServerPlayer caster, Spell spell, int tick) {
		// The window is 8 ticks, while packets go out every fourth tick. A caller passing a tick
		// that rises by one each call therefore resends well inside the window.
		lit(caster, CHARGE_TICKS - 1);
		KIND.put(caster.getUUID(), kindOf(spell));
		SPELL.put(caster.getUUID(), spell);
		if (tick % 4 == 0) {
			CastGlowPacket.send(caster, spell.school().ordinal(), CHARGE_TICKS - 1, 1);
			ChargeSoundPacket.send(caster, ReviewedSpellSounds.school(spell), CHARGE_TICKS - 1);
		}
	}

	/** Clears the caster's glow and sends the cleared glow and silenced sound. */
	public static void stop(ServerPlayer caster) {
		LIT.remove(caster.getUUID());
		KIND.remove(caster.getUUID());
		SPELL.remove(caster.getUUID());
		// All-zero school, length and level send the cleared glow. An empty sound id with length 0
		// silences the charge sound.
		CastGlowPacket.send(caster, 0, 0, 0);
		ChargeSoundPacket.send(caster, "", 0);
	}
}
