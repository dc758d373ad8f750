/*
 * Holds three booleans, each true only when its argument equals one constant: PRIMARY, ACTIVE or
 * ENABLED. createDefault passes other constants, so all three are false.
 */
package com.apptimize;

class ModeFlags {
    final boolean typeMatch;
    final boolean stateMatch;
    final boolean modeMatch;

    public ModeFlags(ExperimentType type, StateType state, ModeType mode) {
        typeMatch  = type ==   ExperimentType.PRIMARY;
        stateMatch = state ==    StateType.ACTIVE;
         modeMatch = mode == ModeType.ENABLED;
    }

    public static ModeFlags createDefault() {
        return new ModeFlags(
            ExperimentType.SECONDARY,
                    StateType.INACTIVE,
                    ModeType.DEFAULT
        );
    }
}
