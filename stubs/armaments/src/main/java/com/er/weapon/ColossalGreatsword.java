// Stand-in for Armaments' ColossalGreatsword (the add-on isn't available here): the colossal reach a blade can take.
package com.er.weapon;

public final class ColossalGreatsword {
    /** The shared colossal reach. */
    public static final Reach GENERIC = new Reach(1.5F, 1.25F);

    private ColossalGreatsword() {
    }

    /** Multipliers on a blade's hit range and width. */
    public record Reach(float range, float width) {
    }
}
