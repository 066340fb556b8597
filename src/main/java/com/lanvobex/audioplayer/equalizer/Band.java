/*
 * Keeps one equalizer band's fixed shape and a normalized gain, clamped to 0..1, or -1..1 when
 * negativeRange is set. Each real change to gain or enabled stamps changeStamp from one counter
 * shared by all bands.
 */
package com.lanvobex.audioplayer.equalizer;

import com.lanvobex.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

public class Band implements Cloneable {

	public final int type;
	public final int frequency;
	public String label;
	public boolean enabled=true;
	public float gain;

	/**
	 * Newer stamps are higher, so comparing stamps shows which band changed last.
	 */
	public int changeStamp;
	
	private float minGain;
	public final boolean negativeRange;
	public final float q;

	public final static AtomicInteger sChangeCounter = new AtomicInteger(0);

	public Band(final int type, final int frequency, final float q, final String label, final boolean negativeRange) {
		this.type=type;
		this.frequency = frequency;
		this.q = q;
		this.label = label;
		this.negativeRange = negativeRange;
		minGain = negativeRange ? -1 : 0;
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
    }

	public final float getGain() {
		return gain;
	}

	public final void setEnabled(boolean v){
		if(enabled != v){
			enabled=v;
			markChanged();
		}
	}

	/**
	 * Returns gain in db
	 */
	public final float getGainDb(){
		if(!enabled) return 0;

		float v;
		// Type 1 maps full gain to 22.5 dB; other types map -1 to -9.75 dB and 1 to 15 dB.
		if(type == 1){
			v = 22.5f;
		} else {
			if(gain<0) v=9.75f;
			else v=15f;
		}

		return gain*v;
	}

	/**
	 * @return true if gain value changed
	 */
	public final boolean setGain(float g) {
		// Clamping first means 1.5 then 2 both become 1, so only the first call stamps a change.
		g = Utils.clampFloat(g, minGain, 1);
		if (gain != g) {
			gain = g;
			markChanged();
			return true;
		}
		return false;
	}

	public final void markChanged() {
		changeStamp = sChangeCounter.incrementAndGet();
	}

	public final boolean isNegativeRange(){
		return negativeRange;
	}
}
