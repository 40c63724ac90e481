/*
 * Connects Iron's Spells damage to the poise integration through reflection, so Iron's is not
 * needed at compile time. register finds the spell damage source class and the spell methods, and
 * subscribes this class to the NeoForge bus only after all of them resolve. After each server-side
 * hit, hit reads the spell from the damage source, picks and caches a profile, claims a share from
 * the shared budget, and sends either a scaled impact or a bare acknowledgement. Any reflective
 * failure sets api to null, which turns later hits into no-ops. Server stop and entities leaving a
 * level clear the shared state.
 */
package com.bk.spellcraft.compat.irons;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.compat.PoiseStanceIntegration;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Routes damage from Iron's Spells through the poise budget. */
public final class IronSpellCombat {
  /**
   * Resolved reflective handles. animation is getForPlayer, looked up on the return type of the
   * start-animation getter and called on both the start and finish holders.
   */
  private record Api(Class<?> damageSource, Method spell, Method id, Method type,
                     Method start, Method finish, Method animation) {}

  private static final IronHitBudget BUDGET = new IronHitBudget();
  /**
   * Keyed by spell object identity. Entries stay until the server stops.
   */
  private static final Map<Object, IronCombatProfiles.Profile> PROFILES = new IdentityHashMap<>();
  private static Api api;
  /**
   * Set before the reflective lookup, so a failed or absent integration is not attempted again.
   */
  private static boolean registered;

  private IronSpellCombat() {}

  public static void register() {
    if (registered) return;
    registered = true;
    try {
      ClassLoader loader = IronSpellCombat.class.getClassLoader();
      // Passing false for initialize only looks the classes up; Iron's static initializers do not
      // run.
      Class<?> source = Class.forName("io.redspace.ironsspellbooks.damage.SpellDamageSource",
          false, loader);
      Class<?> spell = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell",
          false, loader);
      Method start = spell.getMethod("getCastStartAnimation");
      api = new Api(source, source.getMethod("spell"), spell.getMethod("getSpellId"),
          spell.getMethod("getCastType"), start, spell.getMethod("getCastFinishAnimation"),
          start.getReturnType().getMethod("getForPlayer"));
      // Registration comes last, so the handlers never run before api is assigned.
      NeoForge.EVENT_BUS.register(IronSpellCombat.class);
    } catch (ClassNotFoundException absent) {
      // Iron's is an optional integration.
    } catch (ReflectiveOperationException | LinkageError incompatible) {
      // Iron's is present but its API does not match, so the integration is switched off.
      disable(incompatible);
    }
  }

  private static void disable(Throwable error) {
    api = null;
    SpellCraftMod.LOGGER.warn("Iron spell poise API unavailable; retaining native damage ({})",
        error.toString());
  }

  /**
   * Gives the animation id as a string, or "none" for a null holder, an empty Optional or any
   * reflective or runtime failure. Because "none" has no colon, select sees its path as "none".
   */
  private static String motion(Object spell, Method getter) {
    try {
      Object holder = getter.invoke(spell);
      if (holder == null) return "none";
      Optional<?> value = (Optional<?>) api.animation.invoke(holder);
      return value.map(Object::toString).orElse("none");
    } catch (ReflectiveOperationException | RuntimeException unavailable) {
      return "none";
    }
  }

  /**
   * Post event at LOWEST priority, so getNewDamage is the amount that was finally applied.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onDamage(LivingDamageEvent.Post event) {
    hit(event.getEntity(), event.getSource(), event.getNewDamage());
  }

  private static void hit(LivingEntity target, DamageSource source, float damage) {
    // Runs only on the server, for finite positive damage from Iron's spell damage source, and
    // only while the poise integration is loaded.
    if (api == null || target.level().isClientSide || damage <= 0 || !Float.isFinite(damage)
        || !api.damageSource.isInstance(source) || !PoiseStanceIntegration.isLoaded()) {
      return;
    }
    // Hits with no living caster, or hits the caster deals to itself, are ignored.
    if (!(source.getEntity() instanceof LivingEntity caster) || caster == target) return;
    try {
      Object spell = api.spell.invoke(source);
      if (spell == null) return;
      String id = api.id.invoke(spell).toString();
      // This mod's own spells are skipped before anything is cached.
      if (id.startsWith("bks_weapon_arts:") || id.startsWith("bks_spellcraft:")) return;
      IronCombatProfiles.Profile profile = PROFILES.get(spell);
      if (profile == null) {
        profile = IronCombatProfiles.select(id, api.type.invoke(spell).toString(),
            motion(spell, api.start), motion(spell, api.finish));
        // A null result is not cached, so such a spell is looked up again on its next hit.
        if (profile == null) return;
        PROFILES.put(spell, profile);
      }
      // The budget key uses the dimension id, and the tick is the target level's game time.
      double share = BUDGET.claim(target.level().dimension().location().toString(), caster.getUUID(),
          target.getUUID(), id, target.level().getGameTime(), profile);
      // The budget for this window is used up, so the hit is still reported but carries no impact.
      if (share == 0) {
        PoiseStanceIntegration.acknowledgeHit(target, caster);
      } else {
        // The impact comes from the damage source position, or from the caster when that position
        // is null.
        PoiseStanceIntegration.impactHit(target, caster, profile.impact(share),
            source.getSourcePosition() == null ? caster.position() : source.getSourcePosition());
      }
    } catch (ReflectiveOperationException | LinkageError incompatible) {
      disable(incompatible);
    }
  }

  @SubscribeEvent
  public static void onStop(ServerStoppedEvent ignored) {
    // Drops all windows and cached profiles so nothing carries over to the next server session.
    BUDGET.clear();
    PROFILES.clear();
  }

  @SubscribeEvent
  public static void onLeave(EntityLeaveLevelEvent event) {
    // Only living entities on the server side are removed, matching the entities hit tracks.
    if (!event.getLevel().isClientSide && event.getEntity() instanceof LivingEntity) {
      BUDGET.remove(event.getEntity().getUUID());
    }
  }
}
