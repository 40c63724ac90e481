package com.bk.spellcraft.client;

/**
 * Mutable visibility state for one Spellcraft sprite texture. Uploads continue
 * for a grace window of animation ticks after the sprite was last marked visible.
 */
public final class SpellUploadGate {
    public static final int VISIBLE_GRACE_TICKS = 20;
    private final boolean enabled;
    /**
     * Starts past the grace window, so uploads are suppressed until the sprite is first marked
     * visible.
     */
    private int ticksSinceVisible = VISIBLE_GRACE_TICKS + 1;
    private int animationDepth;

    public SpellUploadGate(boolean enabled) { this.enabled = enabled; }

    /** Whether a sprite belongs to the Spellcraft staff or Carian item textures. */
    public static boolean targets(String namespace, String path) {
        return "bks_spellcraft".equals(namespace)
            && (path.startsWith("item/staff/") || path.startsWith("item/carian/"));
    }

    public void markVisible() { ticksSinceVisible = 0; }

    public void beginAnimationTick() {
        // Nested ticks advance the counter once. It stops at 21, so it cannot overflow.
        if (animationDepth++ == 0 && ticksSinceVisible <= VISIBLE_GRACE_TICKS) {
            ++ticksSinceVisible;
        }
    }

    public void endAnimationTick() {
        // An unmatched end cannot make the depth negative.
        if (animationDepth > 0) --animationDepth;
    }

    public boolean insideAnimationTick() { return animationDepth > 0; }

    public boolean suppressUpload() {
        // After markVisible, 20 animation ticks still upload and the 21st is suppressed.
        return enabled && insideAnimationTick() && ticksSinceVisible > VISIBLE_GRACE_TICKS;
    }
}
