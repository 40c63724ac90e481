/*
 * Ties spell casts from Iron's Spellbooks, reached only through reflection, to Epic Fight
 * animations, so that a mapped spell's native cast is held back until its clip reaches a release
 * time. register resolves Iron's API and subscribes to its events. before vets each pre-cast event
 * and records a Casting in ACTIVE. allowNativeTick, called once per native cast tick, starts and
 * advances the clips and returns false until release. cast marks the spell as emitted, and tick
 * ends tracking afterwards. ACTIVE is static state shared by every entry point, and any reflective
 * failure goes to disable, which cancels all tracked casts and turns the adapter off.
 */
package com.bk.spellcraft.compat.irons;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.client.IronCastingInput;
import com.bk.spellcraft.compat.SpellPoise;
import com.bk.spellcraft.gameasset.IronMotionScope;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.gameasset.SpellAnimations;
import com.bk.spellcraft.network.ChargeSoundPacket;
import com.bk.spellcraft.power.CastingPoiseProfile;
import com.bk.spellcraft.spell.CastRelease;
import com.bk.spellcraft.spell.CastingMode;
import com.bk.spellcraft.spell.ChargeTracker;
import com.bk.spellcraft.spell.SourceCasting;
import com.bk.spellcraft.spell.StreamChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Bridges Iron's Spellbooks casting with Epic Fight animations.
 *
 * For spells with a mapped source animation, Iron's native cast tick is held
 * back until the Epic Fight clip reaches its release point; unmapped spells
 * keep Iron's native casting.
 */
public final class IronCastingAnimations {
    /**
     * Package prefix that probe joins with relative class names.
     */
    private static final String API = "io.redspace.ironsspellbooks.api.";
    /**
     * Holds at most one tracked cast per player UUID. Removals use remove(key, value), so an entry
     * that a newer Casting has replaced is left in place.
     */
    private static final Map<UUID, Casting> ACTIVE = new HashMap<>();
    /**
     * Stays null when Iron is absent; every public entry point then returns early.
     */
    private static Access access;
    private static boolean initialized;
    /**
     * One-way latch set only by disable; nothing clears it.
     */
    private static boolean disabled;
    /**
     * True only when MagicManager declares a method whose name contains the clock marker. Without
     * it, before never tracks casts and ownsEfisMotion returns false.
     */
    private static boolean clockHook;
    /**
     * Both handles are set only when the tracker class loads; excluded treats a null skillCast as
     * "not excluded".
     */
    private static java.lang.reflect.Method skillCast;
    private static java.lang.reflect.Method skillAttempt;

    private final record Access(
            Class<? extends Event> before, Class<? extends Event> cast, Method preSpell, Method castSpell,
            Method cancelPre, Method getSpell, Method getType, Method getSchool, Method schoolId, Method magicData,
            Method casting, Method castingId, Method castingLevel, Method complete, Method reset,
            Method startAnimation, Method finishAnimation, Method playerAnimation, Field remaining
    ) {
        /**
         * Loads each class with initialization off. A missing class throws ClassNotFoundException,
         * which register reads as Iron being absent; a missing method or field throws another
         * ReflectiveOperationException and disables the adapter.
         */
        static Access probe() throws ReflectiveOperationException {
            ClassLoader loader = IronCastingAnimations.class.getClassLoader();
            Class<?> pre = Class.forName(API + "events.SpellPreCastEvent", false, loader);
            Class<?> cast = Class.forName(API + "events.SpellOnCastEvent", false, loader);
            Class<?> registry = Class.forName(API + "registry.SpellRegistry", false, loader);
            Class<?> spell = Class.forName(API + "spells.AbstractSpell", false, loader);
            Class<?> school = Class.forName(API + "spells.SchoolType", false, loader);
            Class<?> data = Class.forName(API + "magic.MagicData", false, loader);
            // The field is private, so it is made accessible here; allowNativeTick sets it to zero
            // at release.
            Field remaining = data.getDeclaredField("castDurationRemaining");
            remaining.setAccessible(true);
            return new Access(
                    pre.asSubclass(Event.class), cast.asSubclass(Event.class),
                    pre.getMethod("getSpellId"), cast.getMethod("getSpellId"), pre.getMethod("setCanceled", boolean.class),
                    registry.getMethod("getSpell", String.class), spell.getMethod("getCastType"),
                    spell.getMethod("getSchoolType"), school.getMethod("getId"),
                    data.getMethod("getPlayerMagicData", LivingEntity.class),
                    data.getMethod("isCasting"), data.getMethod("getCastingSpellId"), data.getMethod("getCastingSpellLevel"),
                    spell.getMethod("onServerCastComplete", Level.class, int.class, LivingEntity.class, data, boolean.class),
                    data.getMethod("resetCastingState"), spell.getMethod("getCastStartAnimation"),
                    spell.getMethod("getCastFinishAnimation"), Class.forName(API + "util.AnimationHolder", false, loader).getMethod("getForPlayer"),
                    remaining);
        }

        /**
         * getSpell is static, so it is invoked with a null receiver.
         */
        Object spell(String id) throws ReflectiveOperationException { return getSpell.invoke(null, id); }
        String type(Object spell) throws ReflectiveOperationException { return getType.invoke(spell).toString(); }
        String school(Object spell) throws ReflectiveOperationException {
            return schoolId.invoke(getSchool.invoke(spell)).toString();
        }
        /**
         * Gives the player animation name from the start or finish holder, or "none" when its
         * Optional is empty; preset passes both to IronMotionScope.select.
         */
        String motion(Object spell, boolean finish) throws ReflectiveOperationException {
            Object holder = (finish ? finishAnimation : startAnimation).invoke(spell);
            Optional<?> value = (Optional<?>) playerAnimation.invoke(holder);
            return value.isPresent() ? value.get().toString() : "none";
        }
    }

    /**
     * Mutable state for one tracked cast, read and advanced by allowNativeTick, blocksActions,
     * castingPoise and tick.
     */
    private static final class Casting {
        final ServerPlayer player;
        final String spell;
        final String preset;
        final String soundSchool;

        final SourceStages.Plan plan;
        final ServerLevel level;
        final boolean continuous;
        final ItemStack main;
        final ItemStack off;
        /**
         * Game time at creation; valid drops the cast once 1200 or more ticks have passed since
         * then.
         */
        final long observedTick;
        AnimationManager.AnimationAccessor<? extends StaticAnimation> currentClip;
        SourceStages.Stage stage;
        /**
         * Set on the first allowNativeTick call, which starts currentClip.
         */
        boolean began;
        /**
         * True while the entry clip plays; cleared when it hands off to the normal stage.
         */
        boolean entry;
        /**
         * Set once the clip passes the stage release time; cast ignores events until then.
         */
        boolean ready;
        /**
         * Set by cast when Iron fires its cast event for this spell after release.
         */
        boolean emitted;
        boolean completed;

        Casting(ServerPlayer player, String spell, String preset, SourceStages.Plan plan,
                boolean continuous, String school) {
            this.player = player; this.spell = spell; this.preset = preset;
            this.plan = plan; this.continuous = continuous;
            this.soundSchool = soundSchool(school);
            this.level = player.serverLevel(); observedTick = level.getGameTime();
            // Snapshots of the held stacks, compared by components in valid, so swapping items
            // breaks the cast.
            main = player.getMainHandItem().copy();
            off = player.getOffhandItem().copy();
            SourceStages.Stage lead = plan.stage("launch");
            // A distinct launch stage without its own release but with a handoff
            // is played first as an entry clip before the normal stage.
            entry = lead != null && lead.release() < 0f && lead.handoff() > 0f
                    && !lead.logical().equals(plan.normalStage().logical());
            // The stage whose release, handoff and chain times the other methods compare against
            // the clip's elapsed time.
            stage = entry ? lead : plan.normalStage();
            currentClip = stage.full();
        }

        /**
         * For a non-continuous spell that has already emitted, item changes no longer invalidate
         * it. The other checks (alive, eligible, same level, under 1200 ticks) always apply.
         */
        boolean valid() {
            return !player.isRemoved() && eligible(player) && player.serverLevel() == level
                    && level.getGameTime() - observedTick < 1200L
                    && ((emitted && !continuous) || (ItemStack.isSameItemSameComponents(main, player.getMainHandItem())
                    && ItemStack.isSameItemSameComponents(off, player.getOffhandItem())));
        }
    }

    private IronCastingAnimations() {}

    public static void register() {
        // Guards against double subscription; a second call does nothing, even after a failure.
        if (initialized) return;
        initialized = true;
        try {
            access = Access.probe();
            Class<?> manager = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.MagicManager",
                    false, IronCastingAnimations.class.getClassLoader());
            // Detects the release clock by scanning declared method names for the marker.
            clockHook = Arrays.stream(manager.getDeclaredMethods())
                    .anyMatch(m -> m.getName().contains("bks_spellcraft$animationClock"));
            if (hasClass("com.dhaseal.efmissfix.SkillCastTracker")) {
                Class<?> t = Class.forName("com.dhaseal.efmissfix.SkillCastTracker", false,
                        IronCastingAnimations.class.getClassLoader());
                skillCast = t.getMethod("isSkillCast", Player.class);
                skillAttempt = t.getMethod("isAttempting", Player.class);
            }
            // HIGHEST lets before cancel a pre-cast before other listeners act on it. With
            // receiveCanceled false, neither listener sees events that are already cancelled.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, access.before, IronCastingAnimations::before);
            // LOWEST makes cast run after the other cast-event listeners.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, access.cast, IronCastingAnimations::cast);
            // Subscribes the static @SubscribeEvent methods: tick, logout and respawn.
            NeoForge.EVENT_BUS.register(IronCastingAnimations.class);
            SpellCraftMod.LOGGER.info("SpellCraft Iron animation release clock: {}",
                    clockHook ? "enabled" : "unsupported Iron signature; native casting retained");
        } catch (ClassNotFoundException absent) {
            access = null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
        }
    }

    private static boolean hasClass(String name) {
        try { Class.forName(name, false, IronCastingAnimations.class.getClassLoader()); return true; }
        catch (ClassNotFoundException absent) { return false; }
    }

    /**
     * True when the optional tracker reports a skill cast or a skill attempt for this player.
     */
    private static boolean excluded(Player player) throws ReflectiveOperationException {
        return skillCast != null && ((Boolean) skillCast.invoke(null, player)
                || (Boolean) skillAttempt.invoke(null, player));
    }

    /**
     * Gate shared by every entry point: a living, non-spectator player in battle mode.
     */
    private static boolean eligible(Player p) { return p.isAlive() && !p.isSpectator() && CastingMode.battleMode(p); }

    private static ServerPlayer player(Event e) {
        return e instanceof PlayerEvent pe && pe.getEntity() instanceof ServerPlayer p ? p : null;
    }

    /**
     * The right hand is used unless the player is currently using the off-hand item. A null preset
     * yields a null profile, which mapped treats as unmapped.
     */
    private static SpellAnimations.IronProfile profile(Player p, String id, Object spell)
            throws ReflectiveOperationException {
        boolean right = !p.isUsingItem() || p.getUsedItemHand() != InteractionHand.OFF_HAND;
        String preset = preset(p, id, spell);
        return preset == null ? null : SpellAnimations.ironProfile("bks_spellcraft:" + preset,
                access.school(spell), access.type(spell), right);
    }

    private static String preset(Player p, String id, Object spell) throws ReflectiveOperationException {
        boolean right = !p.isUsingItem() || p.getUsedItemHand() != InteractionHand.OFF_HAND;
        // The predicate accepts a motion name only if SourceStages has a plan for it with this
        // handedness.
        return IronMotionScope.select(id, access.type(spell), access.motion(spell, false),
                access.motion(spell, true), name -> SourceStages.of(name, right) != null);
    }

    /**
     * Maps an Iron school id to a charge sound family; unknown schools map to
     * an empty string and play no sound.
     */
    public static String soundSchool(String id) {
        // Strips the namespace, so "irons_spellbooks:ice" becomes "ice" and maps to "frost". With
        // no colon, indexOf gives -1 and the whole id is kept.
        String school = id.substring(id.indexOf(':') + 1);
        return switch (school) {
            case "fire", "lightning", "holy", "blood" -> school;
            case "ice", "frost" -> "frost";
            case "evocation", "glintstone" -> "glint";
            case "ender", "gravity" -> "gravity";
            case "eldritch", "sculk", "dark" -> "dark";
            case "nature", "poison" -> "poison";
            case "air", "wind" -> "wind";
            default -> "";
        };
    }

    private static void audio(Casting s, boolean stop) {
        // Schools without a sound family send no packets, neither to start nor to stop.
        if (!s.soundSchool.isEmpty()) {
            ChargeSoundPacket.send(s.player, stop ? "" : s.soundSchool, stop ? 0 : 9);
        }
    }

    public static boolean ownsEfisMotion(String name, Player player) {
        if (!initialized || disabled || !clockHook || access == null || !eligible(player)) return false;
        // Bare names get the irons_spellbooks namespace, so "fireball" is looked up as
        // "irons_spellbooks:fireball".
        String id = name.contains(":") ? name : "irons_spellbooks:" + name;
        try {
            // Weapon arts and excluded players are never owned. Movement-only motions are owned
            // without a profile lookup.
            return !IronMotionScope.isWeaponArt(id) && !excluded(player)
                    && (IronMotionScope.movementOnly(id) || mapped(profile(player, id, access.spell(id))));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            disable(e);
            return false;
        }
    }

    /**
     * Mapped means a profile exists and it carries a source stage plan.
     */
    private static boolean mapped(SpellAnimations.IronProfile p) { return p != null && p.source() != null; }

    public static AnimationManager.AnimationAccessor<? extends StaticAnimation> efisMotion(
            String name, String stage, Player p) {
        return null;
    }

    // Cancels casts that would overlap another action and starts tracking mapped spells.
    private static void before(Event event) {
        if (disabled || access == null) return;
        ServerPlayer p = player(event);
        if (p == null || !eligible(p)) return;
        try {
            // Weapon arts and skill casts bypass both the blocking and the tracking.
            String id = (String) access.preSpell.invoke(event);
            if (IronMotionScope.isWeaponArt(id) || excluded(p)) return;
            ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(p, ServerPlayerPatch.class);
            if (patch == null) return;
            // Any ongoing action, stun or other casting system cancels the pre-cast outright.
            if (busy(p) || patch.isStunned() || !patch.getEntityState().canUseSkill()
                    || !patch.getEntityState().canBasicAttack() || SourceCasting.active(p)
                    || ChargeTracker.charging(p) || CastRelease.pending(p) || StreamChannel.busy(p)) {
                access.cancelPre.invoke(event, true);
                return;
            }
            Object spell = access.spell(id);
            SpellAnimations.IronProfile motion = profile(p, id, spell);
            // Without the clock hook, or for an unmapped spell, nothing is tracked and Iron casts
            // natively.
            if (clockHook && mapped(motion)) {
                String type = access.type(spell);
                ACTIVE.put(p.getUUID(), new Casting(p, id, preset(p, id, spell), motion.source(),
                        "CONTINUOUS".equals(type), access.school(spell)));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            disable(e);
        }
    }

    private static void cast(Event event) {
        if (disabled || access == null) return;
        ServerPlayer p = player(event);
        if (p == null) return;
        Casting s = ACTIVE.get(p.getUUID());
        if (s == null || !s.ready) return;
        // Only a cast event for the tracked spell id counts as emission.
        try { if (s.spell.equals(access.castSpell.invoke(event))) s.emitted = true; }
        catch (ReflectiveOperationException e) { disable(e); }
    }

    /** Returns whether Iron's native cast tick should run for this player. */
    public static boolean allowNativeTick(Object data, Player player) {
        try {
            // When access is null, isCasting is looked up on the data object's own class. A player
            // who is not casting never gets a native tick.
            boolean casting = (Boolean) (access != null ? access.casting : data.getClass().getMethod("isCasting")).invoke(data);
            if (!casting) return false;
            if (disabled || access == null || !(player instanceof ServerPlayer p)) return true;

            Casting s = ACTIVE.get(p.getUUID());
            if (s == null) return true;
            // Iron is casting a different spell, so tracking is dropped and native ticks resume.
            if (!s.spell.equals(access.castingId.invoke(data))) { discard(s); return true; }

            ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(p, ServerPlayerPatch.class);
            if (!s.valid() || excluded(p) || patch == null || patch.isStunned()) { cancel(s, data); return false; }
            // The first call starts the clip from time 0 and holds the native tick.
            if (!s.began) {
                s.began = true;
                patch.playAnimationSynchronized(s.currentClip, 0f);
                audio(s, false);
                return false;
            }

            AnimationPlayer clock = patch.getAnimator().getPlayerFor(s.currentClip);
            // Another animation has replaced the clip, so the cast is cancelled.
            if (clock == null || clock.getRealAnimation() == null || clock.getRealAnimation().get() != s.currentClip.get()) {
                cancel(s, data); return false;
            }
            // Hold the native tick while a link animation is still playing.
            if (((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation()) return false;
            float time = clock.getElapsedTime();
            // Entry example: with handoff 0.4, once elapsed time reaches 0.4 (within a 1e-5
            // tolerance), the normal stage's full clip restarts from 0.
            if (s.entry) {
                if (time + 1.0e-5f >= s.stage.handoff()) {
                    s.entry = false; s.stage = s.plan.normalStage();
                    s.currentClip = s.stage.full();
                    patch.playAnimationSynchronized(s.currentClip, 0f);
                    return false;
                }
                if (clock.isEnd()) cancel(s, data);
                return false;
            }
            if (!s.ready) {
                // Before release the tick stays held. A clip that ends early cancels the cast.
                if (time + 1.0e-5f < s.stage.release()) {
                    if (clock.isEnd()) cancel(s, data);
                    return false;
                }
                s.ready = true;
                // Zeroing the remaining duration lets Iron finish a non-continuous cast on this
                // native tick.
                if (!s.continuous) access.remaining.setInt(data, 0);
            }
            // Runs once, because after the swap currentClip is no longer the full clip. The swap
            // goes to the loop stage's clip at handoff or, with no loop stage, to the hold clip at
            // release.
            if (s.continuous && s.currentClip == s.stage.full()) {
                SourceStages.Stage loop = s.plan.stage("loop");
                float handoff = loop == null ? s.stage.release() : s.stage.handoff();
                if (time + 1.0e-5f >= handoff) {
                    s.currentClip = loop == null ? s.stage.hold() : loop.full();
                    patch.playAnimationSynchronized(s.currentClip, 0f);
                }
            }
            // From release on, native ticks run normally.
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Clears Iron's casting state before disabling, so the player isn't left mid-cast.
            try { if (access != null) access.reset.invoke(data); } catch (ReflectiveOperationException ignored) {}
            disable(e); return false;
        }
    }

    /** Poise profile while the tracked casting clip is playing, otherwise null. */
    public static CastingPoiseProfile castingPoise(ServerPlayer player) {
        Casting s = ACTIVE.get(player.getUUID());
        // Returns null before the clip starts, once tracking is invalid, or when the clip has
        // ended or been replaced.
        if (s == null || !s.began || !s.valid()) return null;
        ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
        AnimationPlayer clock = patch == null ? null : patch.getAnimator().getPlayerFor(s.currentClip);
        if (clock == null || clock.isEnd() || clock.getRealAnimation() == null
                || clock.getRealAnimation().get() != s.currentClip.get()) return null;
        return CastingPoiseProfile.select(s.preset, SpellPoise.castSeconds(s.plan, 0.0), 0);
    }

    public static boolean blocksActions(Player player) {
        if (player == null || disabled || access == null || !eligible(player)) return false;
        // The client side decides from local input state instead of ACTIVE.
        if (player.level().isClientSide) return IronCastingInput.blocksActions(player);
        Casting s = ACTIVE.get(player.getUUID());
        // Without tracking, blocking falls back to busy, meaning a native non-weapon-art cast.
        if (s == null) return busy(player);
        if (!s.valid()) return false;
        // Tracked but not yet started: blocks, since the clip begins on the next native tick.
        if (!s.began) return true;
        ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
        AnimationPlayer clock = patch == null ? null : patch.getAnimator().getPlayerFor(s.currentClip);
        if (clock == null || clock.getRealAnimation() == null
                || clock.getRealAnimation().get() != s.currentClip.get() || clock.isEnd()) return false;
        if (s.continuous && s.emitted) return false;
        if (s.entry || !s.ready || ((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation()) return true;
        // Continuous casts reach here only when not emitted, so they block. Non-continuous casts
        // block until emitted and until the elapsed time reaches the stage chain time.
        return s.continuous ? !s.emitted : !s.emitted
                || clock.getElapsedTime() + 1.0e-5f < s.stage.chain();
    }

    public static boolean busy(Player player) {
        if (disabled || access == null || !eligible(player)) return false;
        // A tracked cast counts as busy even before Iron reports casting.
        if (ACTIVE.containsKey(player.getUUID())) return true;
        try {
            Object data = access.magicData.invoke(null, player);
            return (Boolean) access.casting.invoke(data) && !IronMotionScope.isWeaponArt((String) access.castingId.invoke(data));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { return false; }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || disabled) return;
        Casting s = ACTIVE.get(p.getUUID());
        if (s == null) return;
        try {
            Object data = access.magicData.invoke(null, p);
            // Matching means Iron is still casting the tracked spell.
            boolean matching = (Boolean) access.casting.invoke(data) && s.spell.equals(access.castingId.invoke(data));
            if (!s.valid()) {
                if (matching) cancel(s, data); else discard(s);
                return;
            }
            // Resends the charge sound every 5 game ticks while the clip runs.
            if (s.began && s.level.getGameTime() % 5 == 0) audio(s, false);
            if (matching) return;
            // Iron stopped without an emission, or a continuous cast ended: tracking is dropped
            // and the clip stopped.
            if (!s.emitted || s.continuous) { discard(s); return; }
            s.completed = true;
            ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(p, ServerPlayerPatch.class);
            AnimationPlayer clock = patch == null ? null : patch.getAnimator().getPlayerFor(s.currentClip);
            // The clip has ended or been replaced, so the entry is removed and only the sound is
            // stopped.
            if (clock == null || clock.getRealAnimation() == null
                    || clock.getRealAnimation().get() != s.currentClip.get() || clock.isEnd()) {
                ACTIVE.remove(p.getUUID(), s); audio(s, true); return;
            }
            // A finished non-continuous cast stays tracked until its clip passes the chain time,
            // which keeps blocksActions true until then.
            if (!((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation()
                    && clock.getElapsedTime() >= s.stage.chain()) {
                ACTIVE.remove(p.getUUID(), s);
                audio(s, true);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { disable(e); }
    }

    private static void cancel(Casting s, Object data) throws ReflectiveOperationException {
        // Drops tracking first, then calls Iron's onServerCastComplete with true as its final
        // flag.
        discard(s);
        try { access.complete.invoke(access.spell(s.spell), s.player.level(), ((Integer) access.castingLevel.invoke(data)).intValue(), s.player, data, true); }
        finally { if ((Boolean) access.casting.invoke(data)) access.reset.invoke(data); }
    }

    private static void discard(Casting s) {
        ACTIVE.remove(s.player.getUUID(), s);
        // Casts that never started have no clip or sound to stop.
        if (!s.began) return;
        audio(s, true);
        ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(s.player, ServerPlayerPatch.class);
        if (patch != null) {
            AnimationPlayer clock = patch.getAnimator().getPlayerFor(s.currentClip);
            // Stops the clip only while it is still the one playing, so a newer animation isn't
            // interrupted.
            if (clock != null && clock.getRealAnimation() != null
                    && clock.getRealAnimation().get() == s.currentClip.get()) patch.stopPlaying(s.currentClip);
        }
    }

    /**
     * Logging out or respawning drops the player's tracked cast.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { Casting s = ACTIVE.get(e.getEntity().getUUID()); if (s != null) discard(s); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { Casting s = ACTIVE.get(e.getEntity().getUUID()); if (s != null) discard(s); }

    private static void disable(Throwable cause) {
        if (disabled) return;
        disabled = true;
        // Iterates over a copy because cancel and discard remove entries from ACTIVE. A cast Iron
        // still runs is cancelled; any other, or any failure, is only discarded.
        for (Casting s : List.copyOf(ACTIVE.values())) {
            try {
                Object data = access.magicData.invoke(null, s.player);
                if ((Boolean) access.casting.invoke(data) && s.spell.equals(access.castingId.invoke(data))) cancel(s, data);
                else discard(s);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { discard(s); }
        }
        SpellCraftMod.LOGGER.warn("Iron animation release adapter disabled: {}", cause.toString());
    }
}
