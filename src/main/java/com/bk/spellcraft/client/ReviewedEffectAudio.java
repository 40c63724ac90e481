/*
 * Starts a looping charge sound for a school at a position that is read again on every position
 * update, until the caller's alive supplier or a level change ends it.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.flight.FadingLoopSound;
import com.bk.spellcraft.vfx.flight.School;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Plays a school's charge loop at a moving position for as long as the effect is alive. */
public final class ReviewedEffectAudio {
	public static void loop(School school,
							BooleanSupplier alive, Supplier<Vec3> position) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client.level;
		SoundEvent sound = ReviewedSpellSounds.charge(ReviewedSpellSounds.school(school));
		// Nothing plays without a level or a charge sound for the school.
		if (level == null || sound == null) return;
		// The second supplier holds only while the client's level is the one captured at the call.
		client.getSoundManager().play(new FadingLoopSound(sound, SoundSource.PLAYERS, alive,
				() -> client.level == level) {
			{
				// Poison and rot play at half volume.
				volume = school == School.POISON
						|| school == School.ROT ? 0.5F : 1F;
				pitch = 1F;
				// Sets the starting position before the sound is played.
				updatePosition();
			}

			@Override
			protected void updatePosition() {
				Vec3 current = position.get();
				x = current.x;
				y = current.y;
				z = current.z;
			}
		});
	}

	private ReviewedEffectAudio() {}
}
