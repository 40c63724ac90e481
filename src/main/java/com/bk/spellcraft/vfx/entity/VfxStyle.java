/*
 * Enumerates the shapes and aftermath looks a VFX entity can render, from shockwaves and domes to
 * rays, slashes and halos.
 */
package com.bk.spellcraft.vfx.entity;

/**
 * What a {@link VfxEntity} draws. Synced by ordinal, so new styles go at the end.
 */
public enum VfxStyle {
    SHOCKWAVE, SHOCKWAVE_ROUGH, SPHERE, DOME, RUNE_CIRCLE, RUNE_CIRCLE_ALT, SIGIL_ORDER, CORE_DARK, CORE,
    VORTEX, PILLAR, RAYS, FLASH, FLASH_PLAIN, FROST, ARC, SHAFT, SLASH, HALO,
    WATERFOWL_AFTERMATH, DESTINED_DEATH_AFTERMATH
}
