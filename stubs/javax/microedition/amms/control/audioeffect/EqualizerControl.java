package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

/**
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.audioeffect.EqualizerControl,
 * which no package registry serves. Levels are in millibels; GlobalManager holds the instance.
 */
public interface EqualizerControl extends EffectControl {
    int getNumberOfBands();

    int getMinBandLevel();

    int getMaxBandLevel();

    void setBandLevel(int level, int band);

    int getBandLevel(int band);
}
