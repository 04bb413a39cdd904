// Stand-in for Vuforia's Device: takes notice of configuration changes.
package com.vuforia;

public final class Device {
    private static final Device INSTANCE = new Device();

    private Device() {
    }

    public static Device getInstance() {
        return INSTANCE;
    }

    // The engine would redo its rendering primitives; the stand-in's camera view always fills
    // the surface, so there is nothing to redo.
    public void setConfigurationChanged() {
    }
}
