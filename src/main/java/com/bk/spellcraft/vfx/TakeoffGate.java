package com.bk.spellcraft.vfx;

/** Upward-displacement state machine. */
public final class TakeoffGate {
    private double previousY;
    private boolean done;
    private boolean departed;

    /**
     * A caster already airborne, or at a non-finite height, starts finished and never plays.
     */
    public TakeoffGate(boolean grounded, double y) { previousY = y; done = !grounded || !Double.isFinite(y); }
    public boolean advance(boolean grounded, double y, boolean valid) {
        return advance(grounded, y, valid, true);
    }

    /** Decides from the height whether lift happened; visibleLift only delays
     *  the cue until the caller reports the lift as visible. */
    public boolean advance(boolean grounded, double y, boolean valid,
                           boolean visibleLift) {
        if (done) return false;
        // A vertical jump over 4 blocks in one step is treated as a teleport.
        if (!valid || !Double.isFinite(y) || Math.abs(y - previousY) > 4.0) {
            done = true;
            return false;
        }
        double rise = y - previousY;
        previousY = y;
        if (grounded) {
            // Landing again after departing ends the gate.
            if (departed) done = true;
            return false;
        }
        if (!departed) {
            // The first airborne step must rise; dropping off a ledge ends the gate silently.
            if (rise <= 1.0e-5) { done = true; return false; }
            departed = true;
        }
        // After departing, it waits airborne for visibility; landing first ends it without a cue.
        if (!visibleLift) return false;
        done = true;
        return true;
    }
    public boolean finished() { return done; }
}
