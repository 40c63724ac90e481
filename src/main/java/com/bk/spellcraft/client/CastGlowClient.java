package com.bk.spellcraft.client;

import com.bk.spellcraft.registry.SpellTags;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpellLore;
import com.bk.spellcraft.vfx.flight.Flight;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.MarbleDraw;
import com.bk.spellcraft.vfx.flight.School;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The client side of a cast's visual: a per-school glow at the caster's hand or staff tip, plus a
 * short ribbon trail following the hand bone while the cast lasts.
 *
 * A missing pose sample or a swapped weapon just drops the effect.
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class CastGlowClient {
    // Ticks over which the cast blends in and out.
    private static final int BLEND_TICKS = 3;

    private static final class Entry {
        int school;                 // casting school ordinal
        int ticksLeft;              // self-expiry budget — guards a missed end-packet
        int age;                    // ticks this entry has been shown
        int heat = 1;               // cost stage, 1..3
        boolean emitting = true;
        boolean staff;              // glow sits at a staff tip rather than the hand
        LivingEntity owner;         // stable identity; entity IDs are reused after reload/dimension transfer
        ItemStack main;             // held-item snapshot taken when the entry was created
        ItemStack off;
        final Object attachment = new Object(); // opaque handle that cannot equal another
        final CastingTrailPath trail = new CastingTrailPath();
    }

    /** entity id -> active casting glow. */
    private static final Map<Integer, Entry> LIT = new HashMap<>();

    /** The level {@link #LIT} was collected in — a rebuilt/changed ClientLevel invalidates the id space. */
    private static ClientLevel world;

    /** Schools indexed by the school ordinal sent with a cast. */
    private static final School[] DRAWN =
            {School.FIRE, School.WIND, School.FROST, School.BLOOD, School.ROT,
                    School.HOLY, School.LIGHTNING, School.FRENZY, School.GLINT, School.DARK, School.POISON};
    // Glow parameters are immutable; one descriptor per school removes per-frame allocation.
    private static final FlightSpec[] GLOW = new FlightSpec[DRAWN.length];

    private CastGlowClient() {}

    static {
        for (int i = 0; i < DRAWN.length; i++) {
            GLOW[i] = FlightSpec.of(DRAWN[i], FlightSpec.Tier.MID, 1.0F, 0.2F, 0, 0.0F, 0, 0);
        }
    }

    /**
     * A different level, including null after logout, stops every trail and drops all entries.
     * Entity ids from the old level may name other entities in the new one.
     */
    private static void useWorld(ClientLevel level) {
        if (world != level) {
            LIT.values().forEach(e -> e.trail.stop());
            LIT.clear();
            world = level;
        }
    }

    /** Held stacks must still match the snapshot, item and components alike. */
    private static boolean equipmentMatches(Entry entry, LivingEntity living) {
        return ItemStack.isSameItemSameComponents(entry.main, living.getMainHandItem())
                && ItemStack.isSameItemSameComponents(entry.off, living.getOffhandItem());
    }

    private static boolean valid(Entry entry, Entity entity) {
        return entry != null && entry.owner == entity && entity != null
                && entity.level() == world && !entity.isRemoved()
                && entry.owner.isAlive() && equipmentMatches(entry, entry.owner);
    }

    /**
     * Show (or refresh) the glow. {@code ticks <= 0} ends it.
     *
     * <p>{@code heat} is the cast's cost stage, clamped to 1..3.</p>
     */
    public static void show(int entityId, int school, int ticks, int heat) {
        ClientLevel level = Minecraft.getInstance().level;
        // This runs before the null check, so leaving a world also flushes entries collected in
        // it.
        useWorld(level);
        if (level == null) return;
        Entry entry = LIT.get(entityId);
        // An end does not remove the entry at once. It stops emitting and caps the remaining life
        // at BLEND_TICKS, so the pose blends out. For example, 40 ticks left become 3, and blendOf
        // then reports 3, 2, 1.
        if (ticks <= 0) {
            if (entry != null) {
                entry.emitting = false;
                entry.trail.stop();
                entry.ticksLeft = Math.min(entry.ticksLeft, BLEND_TICKS);
            }
            return;
        }
        // DRAWN and GLOW are indexed by the school, so an unknown ordinal is ignored rather than
        // stored.
        if (school < 0 || school >= DRAWN.length) return;
        if (!(level.getEntity(entityId) instanceof LivingEntity living)) return;
        IronProjectionOwnership.begin(living, null);
        // A fresh entry, with age 0 and a new held-item snapshot, is made only when the old one is
        // stale, the school changed, or it was already ending. A plain refresh keeps its age, so
        // the blend-in does not restart.
        if (!valid(entry, living) || entry.school != school || !entry.emitting) {
            if (entry != null) entry.trail.stop();
            entry = new Entry();
            entry.owner = living;
            entry.school = school;
            entry.main = living.getMainHandItem().copy();
            entry.off = living.getOffhandItem().copy();
            LIT.put(entityId, entry);
        }
        entry.ticksLeft = ticks;
        entry.heat = Math.max(1, Math.min(3, heat));
        // The trail keeps its samples only for the same world, owner and attachment. A new Entry
        // has a new attachment, so its trail starts empty.
        entry.trail.start(level, living, entry.attachment);
    }

    /** School ordinal + 1 while the entity is casting, else 0. */
    public static int castingOf(Entity entity) {
        Entry entry = entity == null ? null : LIT.get(entity.getId());
        return valid(entry, entity) && entry.ticksLeft > 0 ? entry.school + 1 : 0;
    }

    /**
     * Blend phase for the cast pose: rises 1..3 as the cast starts, holds 4, and falls with the
     * remaining ticks over the last {@link #BLEND_TICKS}; 0 when not casting.
     */
    public static int blendOf(Entity entity) {
        Entry entry = entity == null ? null : LIT.get(entity.getId());
        if (!(valid(entry, entity) && entry.ticksLeft > 0)) return 0;
        int age = entry.age;
        // The tail check comes before the age check, so a cast of 3 ticks or fewer blends out from
        // its first tick. With age 0 and 10 ticks left the result is 1; from age 3 it is 4; with 2
        // ticks left it is 2.
        if (entry.ticksLeft <= BLEND_TICKS) return entry.ticksLeft;
        return age < BLEND_TICKS ? age + 1 : 4;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        useWorld(mc.level);
        if (world == null || mc.isPaused()) return;
        Iterator<Map.Entry<Integer, Entry>> it = LIT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Entry> pair = it.next();
            Entry entry = pair.getValue();
            // The id must still resolve to the same living, unremoved owner in this level, holding
            // the same items. Otherwise the entry is dropped.
            if (!valid(entry, world.getEntity(pair.getKey())) || entry.ticksLeft <= 0) {
                entry.trail.stop();
                it.remove();
                continue;
            }
            if (entry.emitting) {
                glow(entry.owner, entry);
            }
            // Age still advances after emitting stops, so the blend-out stays in step with
            // ticksLeft.
            entry.age++;
            if (--entry.ticksLeft <= 0) {
                entry.trail.stop();
                it.remove();
            }
        }
    }

    private static void glow(LivingEntity living, Entry entry) {
        ItemStack main = living.getMainHandItem();
        ItemStack off = living.getOffhandItem();
        Spell.CastHand projectionHand = GreatbowCastVisual.projectionHand(living);
        if (projectionHand == null) {
            projectionHand = LightningSpearCastVisual.hand(living, 1.0F);
        }
        // A projection hand from a greatbow or lightning spear decides the side. Without one, the
        // staff anchors choose from the held stacks.
        boolean left = projectionHand != null ? projectionHand == Spell.CastHand.LEFT
                : StaffGlowAnchors.usesLeftHand(main, off);
        // The staff-tip anchor is used only when no projection hand applies and the stack in the
        // chosen hand is tagged as a staff.
        boolean tip = projectionHand == null
                && (left ? off : main).is(SpellTags.STAVES);
        entry.staff = tip;
        StaffGlowAnchors.Anchor anchor = tip ? StaffGlowAnchors.forStack(left ? off : main, left)
                : StaffGlowAnchors.HAND;

        Vec3 look = living.getLookAngle();
        Vec3 at = null;
        Vec3[] joint = jointPoint(living, left, anchor);
        if (joint != null) {
            at = joint[0];
            look = joint[1];
            entry.trail.sample(at, world.getGameTime());
        } else {
            // Without a bone sample the trail is cleared, so the ribbon never bridges to the
            // approximated eye-based position.
            entry.trail.clear();
        }
        if (at == null) {
            // No bone sample: approximate the held hand (or staff tip) from the eye position.
            Vec3 right = new Vec3(-look.z, 0.0, look.x).normalize().scale(left ? -1.0 : 1.0);
            Vec3 eye = living.getEyePosition();
            at = tip ? eye.add(look.scale(1.05)).add(right.scale(0.22)).add(0.0, -0.05, 0.0)
                    : eye.add(look.scale(0.45)).add(right.scale(0.3)).add(0.0, -0.25, 0.0);
        }
        Flight.handGlow(GLOW[entry.school], at, look,
                entry.heat, tip);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || LIT.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != world) {
            useWorld(mc.level);
            return;
        }
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        Vec3 cam = event.getCamera().getPosition();
        // The frame cycles 0..3, advancing every 2 game ticks. At game time 13 that is 6 % 4 = 2.
        int frame = (int) (world.getGameTime() / 2L) % 4;
        boolean drew = false;
        for (Entry entry : LIT.values()) {
            // Ribbons farther than 64 blocks from the camera (squared distance 4096) are skipped.
            if (!entry.emitting || !valid(entry, world.getEntity(entry.owner.getId()))
                    || entry.owner.distanceToSqr(cam) > 64 * 64) continue;
            List<Vec3> points = entry.trail.points(event.getPartialTick().getGameTimeDeltaPartialTick(false));
            if (points.size() < 2) continue;
            MarbleDraw.ribbon(event.getPoseStack(), buffer,
                    DRAWN[entry.school], points, cam,
                    CastingTrailPath.width(entry.staff, entry.heat), frame, CastingTrailPath.ALPHA);
            drew = true;
        }
        // The batch is ended only if a ribbon was queued.
        if (drew) buffer.endBatch();
    }

    /**
     * One EpicFight {@code Tool_L}/{@code Tool_R} bone sample (world position + facing), or
     * {@code null} when no pose is available. Read-only, exception-safe.
     */
    private static Vec3[] jointPoint(LivingEntity living, boolean left, StaffGlowAnchors.Anchor anchor) {
        try {
            LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(living, LivingEntityPatch.class);
            if (patch == null || patch.getArmature() == null || patch.getClientAnimator() == null) {
                return null;
            }
            Joint joint = patch.getArmature()
                    .searchJointByName(left ? "Tool_L" : "Tool_R");
            Pose pose = patch.getClientAnimator().getPose(1.0F);
            if (joint == null || pose == null) return null;
            var p = living.getPosition(1.0F);
            // This world-space model matrix translates to the entity position, turns 180 degrees
            // about Y, then applies the patch's own model matrix.
            var model = OpenMatrix4f.createTranslation((float) p.x, (float) p.y, (float) p.z)
                    .rotateDeg(180.0F, Vec3f.Y_AXIS)
                    .mulBack(patch.getModelMatrix(1.0F));
            OpenMatrix4f jointTf = patch.getArmature().getBindedTransformFor(pose, joint).mulFront(model);
            Vec3 at = OpenMatrix4f.transform(jointTf, anchor.point());
            Vec3 ahead = OpenMatrix4f.transform(jointTf, anchor.point().add(anchor.direction()));
            Vec3 dir = ahead.subtract(at);
            // A non-finite position or direction means no usable pose, and the caller falls back
            // to the eye-based estimate.
            if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
                    || !Double.isFinite(dir.lengthSqr())) return null;
            // A near-zero direction (squared length under 1e-6) cannot be normalized meaningfully,
            // so the look angle stands in.
            return new Vec3[] { at, dir.lengthSqr() < 1.0e-6 ? living.getLookAngle() : dir.normalize() };
        } catch (RuntimeException unavailablePose) {
            // Pose/armature access is owned by EpicFight; fall back to the approximate hand position.
            return null;
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        useWorld(null);
    }

    /** The SpellLore school an ordinal names, or GLINTSTONE when out of range. */
    static SpellLore.School lore(int ordinal) {
        SpellLore.School[] all = SpellLore.School.values();
        // Negative or too-large ordinals fall back to GLINTSTONE.
        return ordinal < 0 || ordinal >= all.length ? SpellLore.School.GLINTSTONE : all[ordinal];
    }
}
