// Stand-in for Armaments' ColossusStage (the add-on isn't available here): the growth stages of a conjured blade.
package com.er.weapon;

public final class ColossusStage {
    private ColossusStage() {
    }

    public enum Growth {
        CARIAN_SWORD,
        CARIAN_GREATSWORD,
        CARIAN_COLOSSAL
    }
}
