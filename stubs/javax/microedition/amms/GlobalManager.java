/*
 * Hands out one shared equalizer whose band levels and presets are kept only in memory.
 */
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

/**
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.GlobalManager, which no package registry
 * serves. Its only global control is the equalizer: five bands from -1200 to 1200 millibels and
 * a few named presets, keeping what is set so that it reads back.
 */
public class GlobalManager {
    private static Equalizer equalizer;

    public static Control getControl(String controlType) {
        if ("javax.microedition.amms.control.audioeffect.EqualizerControl".equals(controlType)) {
            if (equalizer == null) {
                equalizer = new Equalizer();
            }
            return equalizer;
        }
        return null;
    }

    private static final class Equalizer implements EqualizerControl {
        private static final String[] PRESETS = { "flat", "pop", "rock", "jazz", "classical" };
        private static final int[][] PRESET_LEVELS = { { 0, 0, 0, 0, 0 }, { -100, 300, 500, 300, -100 },
                { 500, 300, -100, 300, 500 }, { 300, 200, -200, 200, 400 }, { 500, 300, -200, 400, 500 } };
        private int[] levels = new int[5];
        private boolean enabled, enforced;

        public int getNumberOfBands() {
            return levels.length;
        }

        public int getMinBandLevel() {
            return -1200;
        }

        public int getMaxBandLevel() {
            return 1200;
        }

        public void setBandLevel(int level, int band) {
            if (band < 0 || band >= levels.length || level < getMinBandLevel() || level > getMaxBandLevel()) {
                throw new IllegalArgumentException();
            }
            levels[band] = level;
        }

        public int getBandLevel(int band) {
            if (band < 0 || band >= levels.length) {
                throw new IllegalArgumentException();
            }
            return levels[band];
        }

        public void setPreset(String name) {
            for (int i = 0; i < PRESETS.length; i++) {
                if (PRESETS[i].equals(name)) {
                    System.arraycopy(PRESET_LEVELS[i], 0, levels, 0, levels.length);
                    return;
                }
            }
            throw new IllegalArgumentException(name);
        }

        public String[] getPresetNames() {
            String[] names = new String[PRESETS.length];
            System.arraycopy(PRESETS, 0, names, 0, names.length);
            return names;
        }

        /**
         * Both flags are only stored and nothing reads them, so the sound never changes, unlike a
         * device's AMMS equalizer, which shapes playback once enabled.
         */
        public void setEnabled(boolean enable) {
            enabled = enable;
        }

        public void setEnforced(boolean enforced) {
            this.enforced = enforced;
        }
    }
}
