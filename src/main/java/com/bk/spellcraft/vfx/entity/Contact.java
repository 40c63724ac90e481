package com.bk.spellcraft.vfx.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity the head meets and the point it meets it at. */
record Contact(Entity target, Vec3 point) {}
