/*
 * Registers the mod's skill, charge and takeoff sound events and turns a spell school, cue role
 * and flight size into one of them. A static block fills EVENTS with a deferred holder for each
 * path, and register(bus) attaches those holders to the mod event bus. school(...) gives a school
 * string, size() gives a Size, and charge(), event() and momentEvent() build a lookup key from
 * these parts. play() and moment() play the looked-up cue at a point, and return false when no cue
 * exists so the caller can fall back.
 */
package com.bk.spellcraft.vfx;

import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.School;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Bundled skill/art cues selected from school, role and flight size. */
public final class ReviewedSpellSounds {
    public enum Size { SMALL, MEDIUM, HEAVY }

    /**
     * Deferred holders resolve only after this register is attached to the mod bus and
     * registration has run, so the lookups below are meant for use after that.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "bks_spellcraft");
    /**
     * Keyed by the full sound path, such as "reviewed.skill.fire.launch.medium"; any key not built
     * in the static block gives a null from the lookup methods.
     */
    private static final Map<String, Supplier<SoundEvent>> EVENTS = new HashMap<>();
    static {
        register("reviewed.art.takeoff", false);
        for (String school : new String[] {"fire", "frost", "lightning", "holy", "glint", "gravity", "dark", "blood", "wind", "death"}) {
            for (String role : new String[] {"swing", "launch", "impact"}) {
                // Ten schools, three roles and three sizes give ninety one-shot skill cues. There
                // is no "poison" school here, so a poison skill lookup finds nothing.
                for (Size size : Size.values()) register("reviewed.skill." + school + "." + role + "." + size.name().toLowerCase(Locale.ROOT), false);
            }
        }
        for (String school : new String[] {"fire", "frost", "lightning", "holy", "air", "glintstone", "gravity", "dark", "blood"}) {
            // Charge cues are the only looping sounds, and their set of school names differs from
            // the skill list, for example "air" and "glintstone".
            register("reviewed.charge." + school, true);
        }
    }

    private static void register(String path, boolean loop) {
        // Looping cues get a variable range that follows volume; one-shot cues get a fixed range
        // of 32.
        EVENTS.put(path, SOUNDS.register(path, () -> loop
                ? SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", path))
                : SoundEvent.createFixedRangeEvent(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", path), 32.0f)));
    }

    public static void register(IEventBus bus) { SOUNDS.register(bus); }
    public static SoundEvent takeoff() { return EVENTS.get("reviewed.art.takeoff").get(); }

    public static String school(School school) { return switch (school) {
        case WIND -> "wind";
        case STARS, FRENZY -> "glint";
        case BASALT, VOID -> "gravity";
        case ROT -> "poison";
        // Any other school uses its own key, so skill lookups succeed only if that key is one of
        // the registered skill schools.
        default -> school.key();
    }; }

    public static String school(Spell spell) {
        // A null spell gives an empty string, which matches no registered cue.
        if (spell == null) return "";
        if (spell.id().equals("crucible_breath")) return "fire";
        // Matches any nested class of GravityFlightSpells by its binary name, whatever school that
        // spell reports.
        if (spell.getClass().getName().contains("GravityFlightSpells$")) return "gravity";
        return switch (spell.school()) {
            case GLINTSTONE, PSYCHIC -> "glint";
            case SCULK -> "dark";
            case CORRUPTION, POISON -> "poison";
            default -> spell.school().name().toLowerCase(Locale.ROOT);
        };
    }

    public static SoundEvent charge(String school) {
        // Translates skill school strings into charge names. For example "wind" becomes "air" and
        // looks up "reviewed.charge.air", while "glint" becomes "glintstone".
        String key = switch (school) { case "death", "sculk" -> "dark"; case "wind" -> "air";
            case "glint" -> "glintstone"; default -> school; };
        // Poison has no bundled charge loop, so it borrows a vanilla bubble-column sound.
        if (key.equals("poison")) return SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE;
        Supplier<SoundEvent> event = EVENTS.get("reviewed.charge." + key);
        return event == null ? null : event.get();
    }

    public static SoundEvent event(String school, String role, Size size) {
        // Explosions share the impact cues; event("fire", "explosion", HEAVY) looks up
        // "reviewed.skill.fire.impact.heavy".
        String category = role.equals("explosion") ? "impact" : role;
        Supplier<SoundEvent> event = EVENTS.get("reviewed.skill." + school + "." + category + "." + size.name().toLowerCase(Locale.ROOT));
        return event == null ? null : event.get();
    }

    /** Maps the flight tier to a cue size; large and huge flights share the heavy cue. */
    public static Size size(FlightSpec spec) { return switch (spec.tier()) {
        case SMALL -> Size.SMALL;
        case MID -> Size.MEDIUM;
        case LARGE, HUGE -> Size.HEAVY;
    }; }

    public static boolean play(ServerLevel level, Vec3 at, String school, String role, Size size, float volume) {
        SoundEvent event = event(school, role, size);
        if (event == null) return false;
        // A null player argument sends the sound to every nearby listener, the caster included.
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, 1.0f);
        return true;
    }

    /** Plays the cue for a producer moment. Families without cues return false;
     *  HOLD counts as handled without playing anything. */
    public static boolean moment(ServerLevel level, Vec3 at, Sfx.Family family,
                                 Sfx.Moment moment, float volume) {
        if (family == null || family == Sfx.Family.NONE || family == Sfx.Family.POISON) return false;
        if (moment == Sfx.Moment.HOLD) return true; // continuous, not a trigger
        SoundEvent selected = momentEvent(family, moment);
        if (selected == null) return false;
        level.playSound(null, at.x, at.y, at.z, selected, SoundSource.PLAYERS,
                volume, 1.0f);
        return true;
    }

    /**
     * Repeats moment()'s family and HOLD checks so the same cue can be chosen without playing it.
     */
    public static SoundEvent momentEvent(Sfx.Family family, Sfx.Moment moment) {
        if (family == null || family == Sfx.Family.NONE
                || family == Sfx.Family.POISON || moment == Sfx.Moment.HOLD) return null;
        String role = switch (moment) {
            case SWING, SWING_FAST, SWING_MEDIUM, SWING_SLOW, THRUST -> "swing";
            case LAND, STRIKE, SLAM, BEAM_FIRE -> "impact";
            default -> "launch";
        };
        // Only SLAM uses the heavy size. For example STRIKE gives "impact" small and SLAM gives
        // "impact" heavy, and the lowercased family name must match a registered skill school.
        Size size = moment == Sfx.Moment.SLAM ? Size.HEAVY : Size.SMALL;
        return event(family.name().toLowerCase(Locale.ROOT), role, size);
    }
    private ReviewedSpellSounds() {}
}
