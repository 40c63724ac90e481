/*
 * Registers a particle provider for each flight particle family and turns incoming flight packets
 * into client effects. registerParticles first installs the slash aftermath tick hook on
 * VfxEntity, then gives each family a provider. play stores the packet's spec size in the shared
 * Flight.SIZE and then switches on the packet kind. Each kind reads the float array f by position.
 * Kinds keyed by msg.id go through FlightFx's id map, so later packets can re-aim, end or remove
 * the same script.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.effect.DestinedDeathFx;
import com.bk.spellcraft.vfx.effect.ExplosionSize;
import com.bk.spellcraft.vfx.entity.VfxEntity;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Client-only particle provider registration + the flight packet handler. */
@OnlyIn(Dist.CLIENT)
public final class FlightClient {
    private FlightClient() {}

    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // Slash aftermath particles tick through VfxEntity's client particle hook.
        VfxEntity.installClientParticleTick(
                SlashAftermathParticles::tick);
        for (var entry : FlightParticles.FAMILIES.entrySet()) {
            String family = entry.getKey();
            DeferredHolder<ParticleType<?>, SimpleParticleType> type = entry.getValue();
            // The lambda runs once the family's sprite set is ready. Aftermath families are
            // checked before destined-death pieces, and the first piece whose family matches wins.
            event.registerSpriteSet(type.get(), sprites -> {
                Flight.sprites(family, sprites); //caches the sprite set too
                if (AirParticles.isAftermathFamily(family)) return AirParticles.provider(family, sprites);
                for (DestinedDeathFx.Piece piece : DestinedDeathFx.Piece.values()) {
                    if (piece.family.equals(family)) return DestinedDeathParticles.provider(piece, sprites);
                }
                return (options, world, x, y, z, vx, vy, vz) -> null; //fallback: spawns no particle
            });
        }
    }

    public static void play(FlightPacket msg) {
        FlightSpec sp = msg.spec;
        // This is set before every kind, so effects built below read this packet's size rather
        // than a previous one.
        Flight.SIZE = sp.size();
        switch (msg.kind) {
            case LANDING -> {
                // A positive f[0] is rounded to an explosion level, so 2.6 becomes 3. Otherwise
                // Flight.landing gets f[1] as its last argument, or 1 when f holds fewer than two
                // values.
                if (msg.f.length > 0 && msg.f[0] > 0) { //explosion level given: play the sized explosion instead
                    ExplosionVisual.play(sp, msg.at, msg.dir, ExplosionSize.fromLevel(Math.round(msg.f[0])));
                } else {
                    Flight.landing(sp, msg.at, msg.dir, false, 0, msg.f.length > 1 ? msg.f[1] : 1f);
                }
            }
            case LANDING_SMALL -> Flight.landing(sp, msg.at, msg.dir, true);
            case LAUNCH -> Flight.launchFlash(sp, msg.at, msg.dir);
            case HAND -> Flight.handBurst(sp, msg.at, msg.dir,
                    msg.f.length > 0 ? Math.round(msg.f[0]) : 0);
            case PILLAR -> Flight.pillar(msg.at, msg.f[0]);
            case EMBERS -> Flight.embers(msg.at, Math.round(msg.f[0]), msg.f[1]);
            // Registering under msg.id replaces any script already held under that id. f[0], f[3]
            // and f[5] are rounded to ints.
            case JET ->
                FlightFx.add(msg.id, new Flight.Jet(sp, msg.at, msg.dir,
                        Math.round(msg.f[0]), msg.f[1], msg.f[2], Math.round(msg.f[3]), msg.f[4], Math.round(msg.f[5])));
            case JET_END -> FlightFx.remove(msg.id);
            case BEAM -> {
                // A beam is re-aimed only while its ended field is negative. Anything else under
                // the id, including an ended beam, is replaced by a new Beam.
                if (FlightFx.byId(msg.id) instanceof Flight.Beam live && live.ended < 0) {
                    live.aim(msg.at, msg.dir); //a live beam under the same id is re-aimed
                } else {
                    FlightFx.add(msg.id, new Flight.Beam(sp, msg.at, msg.dir, msg.f[0]));
                }
            }
            case BEAM_END -> {
                // end() is called but the beam stays registered. FlightFx drops it only once its
                // tick returns false.
                if (FlightFx.byId(msg.id) instanceof Flight.Beam live) live.end();
            }
            case JET_AIM -> {
                if (FlightFx.byId(msg.id) instanceof Flight.Jet jet) jet.aim(msg.at, msg.dir);
            }
            // Added without an id, so no later packet can reach this vortex.
            case VORTEX ->
                FlightFx.add(new Flight.Vortex(sp, msg.at, msg.dir,
                        Math.round(msg.f[0]), msg.f[1], msg.f[2], msg.f[3], Math.round(msg.f[4]), msg.f[5],
                        msg.f.length > 6 && msg.f[6] > 0));
            case CHIPS -> {
                // f[0] and f[1] are header values and everything after them is ranks; an f of
                // length 5 yields three ranks, f[2] to f[4].
                float[] ranks = new float[msg.f.length - 2];
                System.arraycopy(msg.f, 2, ranks, 0, ranks.length);
                Flight.chips(msg.at, msg.dir, msg.f[0], ranks, Math.round(msg.f[1]));
            }
            case DISSOLVE -> Flight.dissolve(sp, msg.at, msg.dir);
            case TIDE ->
                FlightFx.add(new Flight.Tide(sp, msg.at, msg.dir, Math.round(msg.f[0]), msg.f[1], msg.f[2]));
            case SLASH ->
                FlightFx.add(new Flight.Slash(sp, msg.at, msg.dir, msg.f[0], msg.f[1],
                        Math.round(msg.f[2]), Math.round(msg.f[3]), msg.f[4], msg.f[5] > 0));
            case FIELD ->
                FlightFx.add(new Flight.Field(sp, msg.at, Math.round(msg.f[0]), Math.round(msg.f[1]), msg.f[2], msg.f[3], msg.f[4], msg.f[5],
                        msg.f.length > 6 && msg.f[6] > 0));
            case SURGE -> {
                // Landing survey rides at [5..8] (height offset, incoming direction): the crack
                // stays only if the client sees a real floor hit there.
                boolean crack = msg.f.length > 4 && msg.f[4] > 0;
                // The floor survey runs only when a crack was requested and all of f[5] to f[8]
                // are present. Otherwise the requested flag is kept as sent.
                if (crack && msg.f.length >= 9) {
                    var surf = Flight.surface(
                            msg.at.add(0, msg.f[5], 0),
                            new Vec3(msg.f[6], msg.f[7], msg.f[8]));
                    crack = Flight.floorImpact(msg.at.add(0, msg.f[5], 0), surf);
                }
                FlightFx.add(new Flight.Surge(sp, msg.at,
                        Math.round(msg.f[0]), Math.round(msg.f[1]), Math.round(msg.f[2]), msg.f.length > 3 ? msg.f[3] : 1f, msg.dir, crack));
            }
            // Kinds not listed here do nothing.
            default -> {}
        }
    }
}
