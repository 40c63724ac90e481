/*
 * Each client tick, spawns two small particles at the casting hand of nearby players whom Iron's
 * Spellbooks reports as casting a spell. Reflection handles into that mod are resolved once in
 * probe(). A spell id is turned into a cached Recipe, which pairs a native particle chosen by
 * school with a motion preset from IronMotionScope. activeHand() then finds which hand's Epic
 * Fight layer is playing a stage of that preset, and AnimatedCastPoint supplies the position. If
 * the mod is missing, or any reflective step fails, the adapter switches itself off for the rest
 * of the session.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.gameasset.IronMotionScope;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.AnimatedCastPoint;
import com.bk.spellcraft.spell.Spell;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class IronCastParticles {
    /**
     * Main particle, an optional accent used for the second particle of each tick, and the motion
     * preset name used to find the casting hand.
     */
    private record Recipe(ParticleOptions particle, ParticleOptions accent, String preset) {
    }

    /**
     * Cache keyed by spell id. Unsupported ids are stored as null, and containsKey is checked
     * instead of get so those null results are not resolved again.
     */
    private static final Map<String, Recipe> RECIPES = new HashMap<>();
    private static boolean probed;
    /**
     * Once true, tick() returns before any reflection, whether the mod was absent or a call
     * failed.
     */
    private static boolean unavailable;
    private static Method synced;
    private static Method casting;
    private static Method castingId;
    private static Method spell;
    private static Method school;
    private static Method schoolId;
    private static Method type;
    private static Method start;
    private static Method finish;
    private static Method playerAnimation;
    private static Class<?> particles;

    private IronCastParticles() {
    }

    private static void probe() {
        probed = true;
        try {
            ClassLoader loader = IronCastParticles.class.getClassLoader();
            Class<?> client = Class.forName("io.redspace.ironsspellbooks.player.ClientMagicData", false, loader);
            // Each later lookup is taken from the previous method's return type, so none of those
            // classes has to be named.
            synced = client.getMethod("getSyncedSpellData", LivingEntity.class);
            casting = synced.getReturnType().getMethod("isCasting");
            castingId = synced.getReturnType().getMethod("getCastingSpellId");
            Class<?> registry = Class.forName("io.redspace.ironsspellbooks.api.registry.SpellRegistry",
                false, loader);
            spell = registry.getMethod("getSpell", String.class);
            Class<?> abstractSpell = spell.getReturnType();
            school = abstractSpell.getMethod("getSchoolType");
            schoolId = school.getReturnType().getMethod("getId");
            type = abstractSpell.getMethod("getCastType");
            start = abstractSpell.getMethod("getCastStartAnimation");
            finish = abstractSpell.getMethod("getCastFinishAnimation");
            // The same getForPlayer handle is also applied to the value returned by the
            // finish-animation method.
            playerAnimation = start.getReturnType().getMethod("getForPlayer");
            particles = Class.forName("io.redspace.ironsspellbooks.util.ParticleHelper",
                false, loader);
        } catch (ClassNotFoundException absent) {
            unavailable = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
        }
    }

    /**
     * Calls method on the spell, then getForPlayer on that result, and returns the present value
     * as a string or "none".
     */
    private static String motion(Method method, Object value) throws ReflectiveOperationException {
        Optional<?> result = (Optional<?>) playerAnimation.invoke(method.invoke(value));
        return result.isPresent() ? result.get().toString() : "none";
    }

    /**
     * Weapon-art ids always map to null. The preset selector only accepts names that have a
     * right-hand stage plan. A school id keeps the text after its first colon, so "ns:fire"
     * becomes "fire"; an id with no colon gives index -1 + 1 = 0 and is used whole.
     */
    private static Recipe recipe(String id) throws ReflectiveOperationException {
        if (RECIPES.containsKey(id)) {
            return RECIPES.get(id);
        }
        Recipe result = null;
        if (!IronMotionScope.isWeaponArt(id)) {
            Object value = spell.invoke(null, id);
            String preset = IronMotionScope.select(id, type.invoke(value).toString(),
                motion(start, value), motion(finish, value), name -> SourceStages.of(name, true) != null);
            String nativeSchool = schoolId.invoke(school.invoke(value)).toString();
            String field = particleField(nativeSchool.substring(nativeSchool.indexOf(':') + 1));
            if (preset != null && field != null) {
                result = new Recipe(
                    nativeParticle(field),
                    field.equals("FIRE") ? nativeParticle("EMBERS") : null,
                    preset
                );
            }
        }
        RECIPES.put(id, result);
        return result;
    }

    /**
     * CRIT comes from vanilla ParticleTypes; every other name is read as a static field of the
     * mod's ParticleHelper class.
     */
    private static ParticleOptions nativeParticle(String field) throws ReflectiveOperationException {
        return field.equals("CRIT")
            ? ParticleTypes.CRIT
            : (ParticleOptions) particles.getField(field).get(null);
    }

    /**
     * Schools not listed return null, which leaves the spell without a recipe and so without
     * particles.
     */
    static String particleField(String school) {
        return switch (school) {
            case "fire" -> "FIRE";
            case "ice" -> "SNOWFLAKE";
            case "lightning" -> "ELECTRICITY";
            case "holy" -> "WISP";
            case "evocation" -> "CRIT";
            case "ender", "eldritch" -> "UNSTABLE_ENDER";
            case "blood" -> "BLOOD";
            case "nature" -> "ACID";
            default -> null;
        };
    }

    /**
     * Returns the first hand whose preset plan contains the cue stage of a running layer; on each
     * layer the right hand is checked before the left. Returns null if no layer matches.
     */
    private static Spell.CastHand activeHand(LivingEntity entity, Recipe recipe) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        if (patch == null || patch.getClientAnimator() == null) {
            return null;
        }
        SourceStages.Plan right = SourceStages.of(recipe.preset(), true);
        SourceStages.Plan left = SourceStages.of(recipe.preset(), false);
        for (int layerIndex = 0; layerIndex < CastVisualLayers.COUNT; layerIndex++) {
            Layer layer = CastVisualLayers.at(patch.getClientAnimator(), layerIndex);
            AnimationPlayer clock = layer.animationPlayer;
            if (layer.isOff() || clock == null || clock.isEnd()
                    || !(clock.getRealAnimation() instanceof AnimationManager.AnimationAccessor<?> accessor)) {
                continue;
            }
            SourceStages.Cue cue = SourceStages.cue(accessor);
            if (cue == null) {
                continue;
            }
            if (right != null && right.stages().containsValue(cue.stage())) {
                return Spell.CastHand.RIGHT;
            }
            if (left != null && left.stages().containsValue(cue.stage())) {
                return Spell.CastHand.LEFT;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        if (!probed) {
            probe();
        }
        if (unavailable) {
            return;
        }
        try {
            for (var player : mc.level.players()) {
                // Skips dead or invisible players, the case with no local player, and anyone more
                // than 48 blocks from the local player (compared squared).
                if (!player.isAlive() || player.isInvisible() || mc.player == null
                        || player.distanceToSqr(mc.player) > 48D * 48D) {
                    continue;
                }
                Object data = synced.invoke(null, player);
                if (data == null || !(Boolean) casting.invoke(data)) {
                    continue;
                }
                String id = (String) castingId.invoke(data);
                // This one spell id is excluded from particles entirely.
                if ("irons_spellbooks:lightning_lance".equals(id)) {
                    continue;
                }
                Recipe recipe = recipe(id);
                if (recipe == null) {
                    continue;
                }
                Spell.CastHand hand = activeHand(player, recipe);
                if (hand == null) {
                    continue;
                }
                Optional<Vec3> point = AnimatedCastPoint.focus(player, hand);
                if (point.isEmpty()) {
                    continue;
                }
                Vec3 at = point.get();
                // Two particles per tick, the second using the accent when there is one. Positions
                // are jittered by up to 0.06 blocks per axis, horizontal drift by up to 0.0075,
                // and upward speed ranges from 0.008 to 0.02.
                for (int i = 0; i < 2; i++) {
                    RandomSource random = mc.level.random;
                    mc.level.addParticle(
                        i == 1 && recipe.accent() != null ? recipe.accent() : recipe.particle(),
                        at.x + (random.nextDouble() - 0.5D) * 0.12D,
                        at.y + (random.nextDouble() - 0.5D) * 0.12D,
                        at.z + (random.nextDouble() - 0.5D) * 0.12D,
                        (random.nextDouble() - 0.5D) * 0.015D,
                        0.008D + random.nextDouble() * 0.012D,
                        (random.nextDouble() - 0.5D) * 0.015D
                    );
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
        }
    }

    private static void disable(Throwable failure) {
        unavailable = true;
        SpellCraftMod.LOGGER.warn(
            "Iron casting particle adapter unavailable; native spell effects retained: {}",
            failure.toString()
        );
    }
}
