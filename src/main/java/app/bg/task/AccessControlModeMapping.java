/*
 * Gives each AccessControlMode a fixed case number, built once in the static block from the
 * ordinals of the running enum, so a switch on this table keeps its cases if the ordinals change.
 */
package app.bg.task;

import app.access.AccessControlMode;

/**
 * Maps AccessControlMode ordinals to switch cases: ACCEPT_SELECTED is 1, REJECT_SELECTED is 2, and
 * any other mode is 0.
 */
public abstract class AccessControlModeMapping {
    public static final int[] SWITCH_CASES;

    static {
        // Sized from the enum at run time, so every ordinal has a slot, and each slot starts at 0.
        int[] cases = new int[AccessControlMode.values().length];
        // A constant missing at runtime is skipped and left at 0.
        try {
            cases[AccessControlMode.ACCEPT_SELECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cases[AccessControlMode.REJECT_SELECTED.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        SWITCH_CASES = cases;
    }
}
