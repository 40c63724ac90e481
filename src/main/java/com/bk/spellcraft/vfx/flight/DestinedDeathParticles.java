/*
 * Builds client-side particle factories for the destined death effect. provider() fixes the size,
 * lifetime, motion course and render mode for a piece once. It then returns a factory that makes a
 * FlightParticle at each requested position and velocity. When the halved setting is on, about
 * half of the spawn requests yield no particle, and every piece except RING gets a random size
 * jitter.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.effect.DestinedDeathFx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Particle providers for the destined death effect pieces. */
@OnlyIn(Dist.CLIENT)
public final class DestinedDeathParticles {
    private DestinedDeathParticles() {
    }

    static ParticleProvider<SimpleParticleType> provider(
        DestinedDeathFx.Piece piece,
        SpriteSet sprites
    ) {
        // These switch expressions have no default branch, so adding a Piece constant stops
        // compilation until each switch handles it.
        float size = switch (piece) {
            case FLAME -> 0.45F;
            case WISP -> 0.40F;
            case SMOKE -> 0.65F;
            case TRAIL -> 0.50F;
            case RING -> 3.50F;
            case EMBER -> 0.16F;
            case CONTACT -> 0.80F;
            case SLASH -> 1.90F;
        };
        int life = switch (piece) {
            case FLAME, TRAIL, RING -> 20;
            case SMOKE, WISP -> 28;
            case EMBER -> 16;
            case CONTACT, SLASH -> 12;
        };
        FlightParticle.Course course = switch (piece) {
            case FLAME -> FlightParticle.Course.GEYSER;
            case SMOKE, WISP -> FlightParticle.Course.SMOKE;
            case TRAIL -> FlightParticle.Course.CLOUD;
            case EMBER -> FlightParticle.Course.CHIP;
            case RING, CONTACT, SLASH -> FlightParticle.Course.NONE;
        };
        FlightParticle.Mode mode = piece == DestinedDeathFx.Piece.RING
            ? FlightParticle.Mode.FLAT
            : FlightParticle.Mode.BILLBOARD;
        return (SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) -> {
            // When halved is on, a coin flip returns null and no particle is made, which cuts the
            // count roughly in half.
            if (Flight.halved.getAsBoolean() && level.random.nextBoolean()) {
                return null;
            }
            // RING keeps its exact size. Other pieces scale by a factor from 0.85 up to just under
            // 1.15, so FLAME, for example, ranges from about 0.38 to 0.52.
            float scale = piece == DestinedDeathFx.Piece.RING
                ? size
                : size * (0.85F + level.random.nextFloat() * 0.30F);
            Particle particle = new FlightParticle(
                level,
                sprites,
                16,
                new Vec3(x, y, z),
                new Vec3(dx, dy, dz),
                scale,
                life,
                course,
                FlightParticle.Fade.LATE,
                mode,
                new Vec3(0, 1, 0),
                0,
                0
            );
            return particle;
        };
    }
}
