// Stand-in for PlayerAnimator's mod entry (the mod isn't available here): only the mod being installed, which Epic Fight
// checks to load its compat for it (yesman.epicfight.compat.playeranimator.PlayerAnimatorCompat).
package com.playeranimator;

import net.neoforged.fml.common.Mod;

@Mod(PlayerAnimator.MODID)
public final class PlayerAnimator {
    public static final String MODID = "playeranimator";
}
