/*
 * Spawns the client-side particles for the two slash-aftermath entity styles by replaying the
 * authored emission from SlashAftermath.emitParticles once per whole tick of entity age and
 * passing only a share of it on to AirParticles.spawn. Per-entity counts of authored and emitted
 * particles, kept per kind in a weak map, let the share stay even across ticks. An entity's state
 * is dropped once its age leaves the range from 0 up to its lifetime.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.effect.SlashAftermath;
import com.bk.spellcraft.vfx.entity.VfxEntity;
import com.bk.spellcraft.vfx.entity.VfxStyle;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SlashAftermathParticles {
    private SlashAftermathParticles() {}

    /**
     * Both arrays are indexed by ParticleKind ordinal; lastAge starts at -1 so that age 0 still
     * emits.
     */
    private static final class EmissionState {
        int lastAge = -1;
        final int[] authored = new int[SlashAftermath.ParticleKind.values().length];
        final int[] emitted = new int[SlashAftermath.ParticleKind.values().length];
    }

    /**
     * Weak keys let entries for entities that are no longer referenced fall away even when the
     * end-of-life removal below never runs.
     */
    private static final Map<VfxEntity, EmissionState> STATES = new WeakHashMap<>();

    public static void tick(VfxEntity entity) {
        if (!(entity.level() instanceof ClientLevel level)) return;
        if (entity.getStyle() != VfxStyle.WATERFOWL_AFTERMATH
                && entity.getStyle() != VfxStyle.DESTINED_DEATH_AFTERMATH) return;

        int age = (int) entity.getAge(0f);
        if (age < 0 || age >= entity.getLifetime()) {
            STATES.remove(entity);
            return;
        }

        EmissionState state = STATES.computeIfAbsent(entity, ignored -> new EmissionState());
        // Repeated calls within the same whole age emit nothing.
        if (state.lastAge == age) return;
        state.lastAge = age;

        Minecraft minecraft = Minecraft.getInstance();
        // 4096 is 64 squared. lastAge is already stored, so ticks skipped while far away are never
        // replayed.
        if (entity.position().distanceToSqr(minecraft.gameRenderer.getMainCamera().getPosition())
                > 4096.0) return;

        float size = Math.max(0f, Math.min(2f, entity.getFrom()));
        float brightness = Math.max(0f, Math.min(1f, entity.getIntensity()));
        // Math.max and Math.min pass NaN through, so the isFinite checks are what reject it.
        if (!Float.isFinite(size) || size <= 0f || !Float.isFinite(brightness) || brightness <= 0f) return;

        var effect = kind(entity);
        // Emit only a share of the authored particles, keeping a floor for the primary kinds.
        boolean reduced = Flight.halved.getAsBoolean();
        double sourceBudget = 0.35 * (reduced ? 0.5 : 1.0);
        int firstContactFloor = reduced ? 1 : 2;
        float visualYaw = (float) Math.toRadians(entity.getYaw());
        float visualRoll = (float) Math.toRadians(entity.getRoll());
        Vec3 owner = entity.position();
        SlashAftermath.emitParticles(effect, age, size, (kind, seed, x, y, z, dx, dy, dz) -> {
            boolean firstContact = kind == SlashAftermath.ParticleKind.AIR_STREAK
                    || kind == SlashAftermath.ParticleKind.DEATH_EMBER;
            int index = kind.ordinal();
            state.authored[index]++;
            // With the full budget of 0.35, ten authored AIR_STREAK particles give round(3.5) = 4,
            // and the floor of 2 makes sure the first two of these kinds always spawn.
            int target = Math.max(firstContact ? firstContactFloor : 0,
                    (int) Math.round(state.authored[index] * sourceBudget));
            // emitted only grows when a spawn succeeds, so a failed spawn is tried again on the
            // next authored particle of that kind.
            if (state.emitted[index] >= target) return;
            // Authored offsets are rolled about Z, then yawed about Y, and only then moved to the
            // entity's position. The velocity gets the same rotation without the move.
            Vec3 spawn = new Vec3(x, y, z).zRot(-visualRoll).yRot(visualYaw).add(owner);
            Vec3 velocity = new Vec3(dx, dy, dz).zRot(-visualRoll).yRot(visualYaw);
            if (AirParticles.spawn(kind, level, spawn, velocity, seed, size, brightness)) {
                state.emitted[index]++;
            }
        });
    }

    /**
     * The frame count picks the waterfowl variant: 2 and 3 select their own kinds, and any other
     * value falls back to plain WATERFOWL.
     */
    private static SlashAftermath.Kind kind(VfxEntity entity) {
        if (entity.getStyle() == VfxStyle.DESTINED_DEATH_AFTERMATH)
            return SlashAftermath.Kind.DESTINED_DEATH;
        return switch (entity.getFrames()) {
            case 2 -> SlashAftermath.Kind.WATERFOWL_FINISHER;
            case 3 -> SlashAftermath.Kind.WATERFOWL_WISPS;
            default -> SlashAftermath.Kind.WATERFOWL;
        };
    }
}
