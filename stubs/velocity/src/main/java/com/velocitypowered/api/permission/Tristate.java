// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.permission;

public enum Tristate {
    TRUE(true), FALSE(false), UNDEFINED(false);

    private final boolean value;

    Tristate(boolean value) {
        this.value = value;
    }

    public boolean asBoolean() {
        return value;
    }
}
