package javax.microedition.amms.control;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.EffectControl, which no package
 * registry serves. Only the members the program calls.
 */
public interface EffectControl extends Control {
    void setEnabled(boolean enable);

    void setEnforced(boolean enforced);

    void setPreset(String preset);

    String[] getPresetNames();
}
