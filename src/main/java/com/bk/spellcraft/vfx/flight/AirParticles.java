/*
 * Builds FlightParticle instances for five aftermath families, either through a particle provider
 * or by a direct spawn from a SlashAftermath particle kind. Both paths meet in particle(), which
 * turns the family name into a base size, a lifetime in ticks and a motion course, then multiplies
 * the size by a per-particle scale. Sprites come from the shared Flight.SPRITES map and frame
 * counts from FlightParticles.FRAMES, so a family must be registered there before spawn() can
 * succeed.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.effect.SlashAftermath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Particle providers and direct spawns for the air and death aftermath families. */
@OnlyIn(Dist.CLIENT)
public final class AirParticles {
    private AirParticles() {
    }

    /**
     * True for exactly the five family names that particle() and spawn() handle; any other name
     * gives false.
     */
    static boolean isAftermathFamily(String family) {
        return switch (family) {
            case "air_streak", "air_wisp", "air_mote", "death_filament", "death_vapor" -> true;
            default -> false;
        };
    }

    static ParticleProvider<SimpleParticleType> provider(String family, SpriteSet sprites) {
        // The lambda keeps the family and sprite set it was made with; each request gets a random
        // scale in the range 0.85 to 1.15 from the level's random.
        return (SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) -> {
            // As the other flight providers, halved mode drops about half of the requests.
            if (Flight.halved.getAsBoolean() && level.random.nextBoolean()) {
                // A null result spawns nothing for this request.
                return null;
            }
            return particle(family, level, sprites, new Vec3(x, y, z), new Vec3(dx, dy, dz),
                    0.85F + level.random.nextFloat() * 0.30F);
        };
    }

    /**
     * Spawns one aftermath particle of the kind's family; false when its sprites were never
     * registered. The caller has already budgeted for halved mode.
     */
    static boolean spawn(SlashAftermath.ParticleKind kind, ClientLevel level, Vec3 pos, Vec3 vel,
            int seed, float size, float brightness) {
        // Exhaustive over ParticleKind with no default, so a new kind must get a case here before
        // the code compiles.
        String family = switch (kind) {
            case AIR_STREAK -> "air_streak";
            case AIR_WISP -> "air_wisp";
            case AIR_MOTE -> "air_mote";
            case DEATH_EMBER -> "death_filament";
            case DEATH_WISP -> "death_vapor";
        };
        SpriteSet sprites = Flight.SPRITES.get(family);
        if (sprites == null) return false;
        // The seed picks a steady 0.85x to 1.15x variation, so a replayed aftermath looks the same.
        FlightParticle particle = particle(family, level, sprites, pos, vel,
                size * (0.85F + Math.floorMod(seed * 31, 16) * 0.02F));
        // For the size factor above, seed 3 gives 93 floorMod 16 = 13, so 0.85 + 13 × 0.02 = 1.11;
        // floorMod keeps negative seeds in 0..15 as well. Brightness goes into all three channels
        // alike, so it scales the sprite without shifting its hue.
        particle.setColor(brightness, brightness, brightness);
        Minecraft.getInstance().particleEngine.add(particle);
        return true;
    }

    private static FlightParticle particle(String family, ClientLevel level, SpriteSet sprites,
            Vec3 pos, Vec3 vel, float scale) {
        // Streaks are short and quick, wisps and vapour drift and linger, motes and filaments sit
        // between them.
        float size = switch (family) {
            case "air_streak" -> 0.50F;
            case "air_wisp" -> 0.60F;
            case "death_vapor" -> 0.70F;
            case "death_filament" -> 0.45F;
            // air_mote is the only family that reaches this default.
            default -> 0.20F;
        };
        int life = switch (family) {
            case "air_streak" -> 10;
            case "air_mote", "death_filament" -> 16;
            default -> 24;
        };
        FlightParticle.Course course = switch (family) {
            case "air_streak", "death_filament" -> FlightParticle.Course.TRAIL;
            case "air_mote" -> FlightParticle.Course.FLUTTER;
            default -> FlightParticle.Course.SMOKE;
        };
        // A family with no entry in FRAMES uses a single frame; the late fade and billboard mode
        // are shared by every family.
        return new FlightParticle(level, sprites, FlightParticles.FRAMES.getOrDefault(family, 1), pos, vel,
                size * scale, life, course, FlightParticle.Fade.LATE, FlightParticle.Mode.BILLBOARD,
                null, 0, 0);
    }
}
