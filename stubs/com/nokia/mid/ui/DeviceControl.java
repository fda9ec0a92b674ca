package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl (handset backlight), which no
 * package registry serves. It keeps the last level set.
 */
public class DeviceControl {
    private static int lastLevel = -1;

    /**
     * Only records level: num is ignored and no light changes, unlike the handset.
     */
    public static void setLights(int num, int level) {
        lastLevel = level;
    }

    public static int getLights() {
        return lastLevel;
    }
}
