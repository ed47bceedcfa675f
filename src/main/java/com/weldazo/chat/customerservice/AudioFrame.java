/*
 * Holds a slice of a 16-bit sample array, given by offset and length, with flags marking a silent
 * frame and the last frame.
 */
package com.weldazo.chat.customerservice;

public class AudioFrame {
	public boolean silent = false;
	public boolean last = false;

	public short[] samples;
	public int offset;
	public int length;
	
	public AudioFrame(){
		
	}
	
	/**
	 * Keeps the passed array reference as is, so the frame reads from the caller's array rather
	 * than a copy.
	 */
	public AudioFrame(short[] data,int offset,int length){
		this.samples = data;
		this.offset = offset;
		this.length = length;
	}
}
