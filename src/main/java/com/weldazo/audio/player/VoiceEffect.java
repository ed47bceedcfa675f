/*
 * Preset voice effects, each pairing a pitch shift with a tempo value; every preset sets tempo to
 * zero.
 */
package com.weldazo.audio.player;

public enum VoiceEffect {
	//enum type
	DEFAULT(0,0),
	FATHER_CHRISTMAS(-5,0),
	OPTIMUS(-8,0),
	DOLPHINE(7,0),
	BABY(4,0),
	SUBWOOFER(-3,0);

	private int pitch = 0;
	private float tempo = 0;

	private VoiceEffect(int pitch, float tempo) {
		this.pitch = pitch;
		this.tempo  = tempo;
	}

	public int getPitch() {
		return pitch;
	}

	public float getTempo() {
		return tempo;
	}

}
