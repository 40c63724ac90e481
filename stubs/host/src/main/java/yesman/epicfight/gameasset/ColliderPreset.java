// Stand-in for Epic Fight's ColliderPreset (Epic Fight isn't available here).
package yesman.epicfight.gameasset;

import yesman.epicfight.api.collider.Collider;

public class ColliderPreset {
    public static final Collider SPEAR = new Collider(0.25, 0.25, 1.5);
}
