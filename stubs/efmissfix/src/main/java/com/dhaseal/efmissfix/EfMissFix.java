// Stand-in for EF Miss Fix's mod entry (the add-on isn't available here): what it sets up at start.
package com.dhaseal.efmissfix;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(EfMissFix.MODID)
public final class EfMissFix {
    public static final String MODID = "efmissfix";

    public EfMissFix(IEventBus modBus) {
        SkillCastTracker.register();
    }
}
