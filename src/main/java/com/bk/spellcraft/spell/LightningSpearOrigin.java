/*
 * Finds where the lightning spear tip starts for a server cast, stopping short of obstacles. It
 * starts at the animated point of the casting hand and falls back to the eye when there is none. A
 * block between the eye and that point pulls the origin back toward the eye. Otherwise the nominal
 * tip is shortened to the first block or living target box in the way.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.vfx.effect.Bursts;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Snapshots the physical model tip used by the server sweep for this cast. */
public final class LightningSpearOrigin {
  private LightningSpearOrigin() {}

  public static Vec3 of(ServerLevel level, ServerPlayer caster, Vec3 direction, Vec3 eye) {
    Spell.CastHand hand = AnimatedCastDirection.hand(caster);
    Optional<Vec3> point = AnimatedCastPoint.of(caster, hand, Vec3.ZERO, 1.0f);
    // With no animated hand point, the eye itself is the origin.
    if (point.isEmpty()) return eye;
    Vec3 from = point.get();
    Vec3 nominal =
        LightningSpearProjection.tip(from, direction, hand == Spell.CastHand.LEFT);
    BlockHitResult blocked = level.clip(
        new ClipContext(
            caster.getEyePosition(), from, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    // A wall between the eye and the hand would put the spear behind it, so the origin sits 0.01
    // short of the wall on the eye's side.
    if (blocked.getType() != HitResult.Type.MISS) {
      return before(caster.getEyePosition(), blocked.getLocation());
    }
    BlockHitResult hit =
        level.clip(
            new ClipContext(
                from, nominal, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    Vec3 end = hit.getType() == HitResult.Type.MISS ? nominal : hit.getLocation();
    for (LivingEntity target :
        Bursts.targets(
            level, caster, from, LightningSpearProjection.TIP_DISTANCE + 0.25)) {
      // The 0.05 inflation catches near-grazing targets; a grip already inside a box makes the
      // grip itself the contact.
      AABB box = target.getBoundingBox().inflate(0.05);
      Vec3 entered = box.contains(from) ? from : box.clip(from, nominal).orElse(null);
      if (entered != null && entered.distanceToSqr(from) < end.distanceToSqr(from)) end = entered;
    }
    // Only a shortened end is pulled back toward the grip; an unobstructed tip is returned as
    // computed.
    return end.equals(nominal) ? nominal : before(from, end);
  }

  static Vec3 before(Vec3 grip, Vec3 contact) {
    Vec3 toward = contact.subtract(grip);
    double length = toward.length();
    // Steps 0.01 back toward the grip, e.g. grip (0,0,0) and contact (1,0,0) give (0.99,0,0); when
    // the two are under 0.01 apart, the grip is returned.
    return length < 0.01 ? grip : contact.subtract(toward.scale(0.01 / length));
  }
}
