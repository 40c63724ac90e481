/*
 * Registers the mod's spell-flight particle types under the "bks_spellcraft" namespace and records
 * the sprite frame count for each one. The static block calls family once per name. Each call
 * queues a SimpleParticleType with the DeferredRegister and puts entries into FAMILIES and FRAMES
 * under the same key, so both maps always share one key set and one insertion order. Mod setup
 * must call register with its event bus so the queued entries reach the game registry. After that,
 * type looks a family up by name and resolves its holder.
 */
package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.effect.DestinedDeathFx;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Spell-flight particle families. Each family is its own particle type, registered together
 * with the number of frames in its sprite strip.
 */
public final class FlightParticles {

    /**
     * Holds only static state and is never instantiated.
     */
    private FlightParticles() {}

    /**
     * This field must stay above the static block. Java runs static initializers in source order,
     * so PARTICLES, FAMILIES and FRAMES have to exist before the block calls family, or that call
     * would dereference null.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "bks_spellcraft");

    /**
     * Maps each family name, which is also its registry path, to the holder that the deferred
     * register returns. LinkedHashMap keeps iteration in registration order, matching FRAMES.
     */
    public static final Map<String, DeferredHolder<ParticleType<?>, SimpleParticleType>> FAMILIES = new LinkedHashMap<>();
    /** Frame counts per family, in registration order. */
    public static final Map<String, Integer> FRAMES = new LinkedHashMap<>();

    static {
        // wind
        family("wind_cloud", 12);
        family("wind_wisp", 8);
        family("wind_puff", 8);
        // glint
        for (String f : new String[]{"glint_spew", "glint_contact", "glint_trail", "glint_twinkle", "glint_streak",
                "glint_spew_big", "glint_twinkle_big"}) {
            family(f, 16);
        }
        for (String f : new String[]{"glint_flare", "crystal_chip", "glint_ray", "glint_cloud", "glint_afterglow",
                "glint_flare_big"}) {
            family(f, 8);
        }
        family("glint_ring", 16);
        family("glint_ring_big", 16);
        // fire
        family("fire_flame", 10);
        family("fire_smoke", 12);
        family("fire_cast", 16);
        family("fire_tring", 16);
        family("fire_ring", 16);
        family("fire_ember", 12);
        family("fire_lava", 12);
        family("fire_lick", 8);
        family("fire_ring24", 24);
        family("fire_tring24", 24);
        family("fire_crack", 6);
        family("flight_fire_spew", 16);
        family("flight_fire_ring", 7);
        family("flight_fire_crack", 6);
        // glint_fire
        family("glint_fire_flame", 10);
        family("glint_flight_fire_spew", 16);
        family("glint_fire_spew", 16);
        family("glint_fire_smoke", 12);
        family("glint_fire_ring24", 24);
        family("glint_fire_ring", 16);
        family("glint_fire_flare", 8);
        family("glint_fire_crack", 6);
        family("glint_fire_lava", 12);
        family("glint_fire_twinkle", 16);
        family("glint_fire_ember", 12);
        family("glint_fire_cast", 16);
        family("glint_fire_tring24", 24);
        family("glint_fire_ray", 8);
        family("glint_fire_lick", 8);
        family("glint_fire_afterglow", 8);
        // holyg_fire
        family("holyg_fire_flame", 10);
        family("holyg_flight_fire_spew", 16);
        family("holyg_fire_spew", 16);
        family("holyg_fire_smoke", 12);
        family("holyg_fire_ring24", 24);
        family("holyg_fire_ring", 16);
        family("holyg_fire_flare", 8);
        family("holyg_fire_crack", 6);
        family("holyg_fire_lava", 12);
        family("holyg_fire_twinkle", 16);
        family("holyg_fire_ember", 12);
        family("holyg_fire_cast", 16);
        family("holyg_fire_tring24", 24);
        family("holyg_fire_ray", 8);
        family("holyg_fire_lick", 8);
        family("holyg_fire_afterglow", 8);
        // fire impact accents
        family("fire_flare", 8);
        family("fire_ray", 8);
        family("fire_afterglow", 8);
        family("fire_twinkle", 16);
        family("fire_flare_big", 8);
        family("fire_twinkle_big", 16);
        // debris
        family("rock", 4);
        family("deepslate_chip", 4);
        // holy
        family("holy_flare", 8);
        family("holy_ray", 8);
        family("holy_glow", 8);
        family("holy_twinkle", 16);
        family("holy_ring", 16);
        family("holy_mote", 16);
        family("holy_cast", 16);
        family("holy_leaf10", 10);
        // lightning
        for (String f : new String[]{"lightning_bolt", "lightning_bolt_plain", "lightning_bolt_wide",
                "lightning_crackle", "lightning_impact", "lightning_splash", "lightning_pillar", "lightning_crater"}) {
            family(f, 16);
        }
        // lightning_spark has the longest strip at 32 frames. Every other family here uses between
        // 4 (rock, deepslate_chip) and 24 frames.
        family("lightning_spark", 32);
        family("lightning_fire_ring24", 24);
        family("lightning_fire_crack", 6);
        family("lightning_splash_top", 16);
        // dark, blood, rot, holy dust
        family("dark_rift", 8);
        family("dark_eye", 16);
        family("dark_tendril", 8);
        family("blood_fire_smoke", 12);
        family("blood_flame", 16);
        family("rot_butterfly", 16);
        family("holy_dust", 16);
        // per-school copies of the glint set
        for (String s : new String[]{"frost", "dark", "blood", "poison", "gravity", "rot", "lightning"}) {
            // Each of the 7 schools gets the same 7 sixteen-frame and 6 eight-frame suffixes,
            // named school_suffix. That gives 13 families per school and 91 in all, for example
            // frost_spew or lightning_flare_big.
            for (String f : new String[]{"spew", "trail", "twinkle", "ring", "spew_big", "twinkle_big", "ring_big"}) {
                family(s + "_" + f, 16);
            }
            for (String f : new String[]{"flare", "chip", "ray", "cloud", "afterglow", "flare_big"}) {
                family(s + "_" + f, 8);
            }
        }
        family("gravity_flame", 16);
        for (String f : new String[]{"spew", "trail", "twinkle", "ring", "spew_big", "twinkle_big", "ring_big",
                "streak", "contact"}) {
            // holyg and golden use the longer 16-frame list, which adds streak and contact. With
            // the six 8-frame suffixes that gives them 15 families each instead of 13.
            family("holyg_" + f, 16);
        }
        for (String f : new String[]{"flare", "chip", "ray", "cloud", "afterglow", "flare_big"}) {
            family("holyg_" + f, 8);
        }
        for (String f : new String[]{"spew", "trail", "twinkle", "ring", "spew_big", "twinkle_big", "ring_big",
                "streak", "contact"}) {
            family("golden_" + f, 16);
        }
        for (String f : new String[]{"flare", "chip", "ray", "cloud", "afterglow", "flare_big"}) {
            family("golden_" + f, 8);
        }
        // death-intercept pieces
        for (DestinedDeathFx.Piece piece : DestinedDeathFx.Piece.values()) {
            // Adds one 16-frame family per DestinedDeathFx.Piece constant, named by that
            // constant's family field. Adding a constant there therefore adds a particle type
            // here, and this reference makes that enum initialize while FlightParticles
            // initializes.
            family(piece.family, 16);
        }
        for (String f : new String[]{"air_streak", "air_wisp", "air_mote"}) {
            family(f, 16);
        }
        for (String f : new String[]{"death_filament", "death_vapor"}) {
            family(f, 16);
        }
        family("dark_soul", 16);
        family("frost_flake", 8);
        family("stone_crack", 8);
    }

    private static void family(String name, int frames) {
        // register only queues a supplier, so the SimpleParticleType itself is built when the
        // registry event runs after register(bus). The true argument is the constructor's
        // override-limiter flag.
        FAMILIES.put(name, PARTICLES.register(name, () -> new SimpleParticleType(true)));
        FRAMES.put(name, frames);
    }

    public static void register(IEventBus bus) {
        // Must be called during mod construction. Calling this method is also what triggers the
        // class's static block, so every family is already queued when the register attaches to
        // the bus.
        PARTICLES.register(bus);
    }

    /** The registered particle type for a family, or null if the family is unknown. */
    public static SimpleParticleType type(String family) {
        // An unknown name yields null rather than an exception, so callers must check the result.
        var holder = FAMILIES.get(family);
        // For a known name, get resolves the registered type, which only exists once registration
        // has run.
        return holder == null ? null : holder.get();
    }
}
