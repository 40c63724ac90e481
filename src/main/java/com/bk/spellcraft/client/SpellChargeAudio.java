/*
 * Keeps at most one charge loop per entity id in VOICES. accept starts a Voice, extends it by
 * moving its Pulse deadline, or marks it ending. The Voice's alive supplier compares game time
 * against that deadline, so an extension needs no new sound. tick removes entries whose entity is
 * in another level or whose voice has stopped.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.flight.FadingLoopSound;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side charge loops per casting entity. A repeated request for the same school extends the
 * active voice; a request with zero ticks ends it.
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class SpellChargeAudio {
	private static final Map<Integer, Voice> VOICES = new HashMap<>();

	/** Starts, extends or ends the charge loop of the given entity for the given school. */
	public static void accept(int synchronizedEntityId, String school, int ticks) {
		Minecraft client = Minecraft.getInstance();
		Voice existing = VOICES.get(synchronizedEntityId);
		// Zero or negative ticks end the voice; with no voice this does nothing.
		if (ticks <= 0) {
			if (existing != null) {
				existing.ending = true;
				existing.finish();
			}
			return;
		}
		// Requires a level, a living entity with that id and a charge sound for the school.
		if (client.level == null
				|| !(client.level.getEntity(synchronizedEntityId) instanceof LivingEntity caster)
				|| !caster.isAlive() || ReviewedSpellSounds.charge(school) == null)
			return;
		// Extends only the same entity object, in the current level, still playing, not ending,
		// with the same school. Example: game time 1000 and 20 ticks move the deadline to 1020.
		if (existing != null && existing.entity == caster && existing.entity.level() == client.level
				&& !existing.isStopped() && !existing.ending && existing.school.equals(school)) {
			existing.pulse.until = client.level.getGameTime() + ticks;
			return;
		}
		// Otherwise any old voice fades and is replaced in the map.
		if (existing != null) existing.finish();
		Voice voice = new Voice(caster, school,
				new Pulse(client.level.getGameTime() + ticks));
		VOICES.put(synchronizedEntityId, voice);
		client.getSoundManager().play(voice);
	}

	/** Drops voices whose entity left the current level or which have stopped. */
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		ClientLevel level = Minecraft.getInstance().level;
		VOICES.entrySet().removeIf(entry -> {
			Voice voice = entry.getValue();
			// A null current level also mismatches, so every voice is finished when the client
			// leaves a level.
			if (voice.entity.level() != level) {
				voice.finish();
				return true;
			}
			return voice.isStopped();
		});
	}

	/**
	 * Mutable holder shared with the alive supplier, so deadline changes take effect on the
	 * playing sound.
	 */
	private static final class Pulse {
		long until;

		Pulse(long until) {
			this.until = until;
		}
	}

	private static final class Voice extends FadingLoopSound {
		final LivingEntity entity;
		final String school;
		final Pulse pulse;
		boolean ending;

		Voice(LivingEntity entity, String school, Pulse pulse) {
			super(ReviewedSpellSounds.charge(school), SoundSource.PLAYERS,
					() -> entity.isAlive() && entity.level().getGameTime() < pulse.until,
					() -> Minecraft.getInstance().level == entity.level());
			this.entity = entity;
			this.school = school;
			this.pulse = pulse;
			// The "poison" school plays at half volume.
			volume = school.equals("poison") ? 0.5F : 1F;
			pitch = 1F;
			relative = false;
			attenuation = SoundInstance.Attenuation.LINEAR;
			updatePosition();
		}

		@Override
		protected void updatePosition() {
			// ending is set once the entity dies or the deadline passes and is never cleared, so a
			// later request replaces the voice instead of extending it.
			ending |= !entity.isAlive() || entity.level().getGameTime() >= pulse.until;
			x = entity.getX();
			// Sound plays one block above the entity's feet.
			y = entity.getY() + 1D;
			z = entity.getZ();
		}
	}

	private SpellChargeAudio() {}
}
