package com.taldelor.api.media;

/**
 * Voice effects for a talk: a pitch shift in semitones and a tempo change in percent, the same
 * presets as the customer-service recorder's. DEFAULT leaves the voice as it is.
 */
public enum WhineMode {
    DEFAULT(0, 0),
    FATHER_CHRISTMAS(-5, 0),
    OPTIMUS(-8, 0),
    DOLPHINE(7, 0),
    BABY(4, 0),
    SUBWOOFER(-3, 0);

    private final int pitch;
    /**
     * The tempo is 0 in every preset, so only the pitch shift changes the voice.
     */
    private final float tempo;

    private WhineMode(int pitch, float tempo) {
        this.pitch = pitch;
        this.tempo = tempo;
    }

    public int getPitch() {
        return pitch;
    }

    public float getTempo() {
        return tempo;
    }
}
