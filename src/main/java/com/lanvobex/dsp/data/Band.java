/*
 * Keeps one filter band's settings (type, frequency, Q, channels and gain) together with change
 * tracking. Each update method clamps its input and, only when the stored value actually changes,
 * calls markDirty to stamp dirtySerial from a counter shared by all bands, so a reader can compare
 * serials to spot changes. The set methods store raw values with no clamping and no stamp. Every
 * band also gets a process-wide serial at construction.
 */
package com.lanvobex.dsp.data;

import common.BandMeta;
import common.ErrorLog;
import common.ParamSpec;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.text.HexExtensionsKt;
import kotlin.text.HexFormat;

public final class Band {
	/**
	 * setLocked only changes this flag on equalized bands.
	 */
	public boolean locked;
	public final boolean equalized;
	/**
	 * Lower bound for every gain clamp: -1 for equalized bands, 0 otherwise.
	 */
	public final float minGain;
	public final boolean readOnly;

	private int type;
	private int frequency;
	private float q;
	private int channels;
	public float gain;

	public int color;
	public String name;

	/**
	 * Taken from dirtySerialCounter at construction and on each real change, so a larger value
	 * means a later change across all bands.
	 */
	public int dirtySerial;

	public static final BandMeta sharedMarker = new BandMeta();
	/**
	 * Every instance refers to the same static BandMeta; spec below shares DEFAULT_SPEC the same
	 * way.
	 */
	public final BandMeta meta = sharedMarker;

	public static final ParamSpec DEFAULT_SPEC = new ParamSpec(
			R.string.band_freq, 20.0, 24000.0, 440.0F, R.string.f0, 0
	);
	public final ParamSpec spec = DEFAULT_SPEC;

	/**
	 * Both counters start at 1, so the first band created gets serial 1.
	 */
	public static final AtomicInteger dirtySerialCounter = new AtomicInteger(1);
	public static final AtomicInteger serialCounter = new AtomicInteger(1);

	public boolean enabled = true;

	public final int serial = serialCounter.getAndIncrement();

	public final int getType() {return type;}
	public final int getFrequency() {return frequency;}
	/** Note: doesn't mark dirty! - see {@link #updateType(int)} */
	public final void setType(int iFilterType) {
		type = iFilterType;
	}
	/** Note: doesn't mark dirty! - see {@link #updateQ(float)} */
	public final void setQ(float qV) {
		q = qV;
	}
	/** Note: doesn't mark dirty! - see {@link #updateFrequency(int)} */
	public final void setFrequency(int frequencyHz) {
		frequency = frequencyHz;
	}

	@Override public final String toString() {
		return ""
				+ super.toString()
				+ " [isEqu=" + equalized + ", serial=" + serial + ", type=" + type
				+ ", frequency=" + frequency + ", q=" + q + ", channels=" + channels + ", gain=" + gain
				+ ", name=" + name + ", color=0x" + HexExtensionsKt.toHexString(color, HexFormat.Companion.getDefault())
				+ ", dirtySerial=" + dirtySerial + ", _enabled=" + enabled + ", locked=" + locked
				+ "]"
		;
	}

	public final boolean updateFrequency(int freq) {
		// Out-of-range input is clamped before comparing, e.g. 30000 becomes 24000, and reports
		// false if the band is already at 24000.
		freq = Utils.clampInt(freq, 1, 24000);
		if (frequency != freq) {
			this.frequency = freq;
			markDirty();
			return true;
		}
		return false;
	}

	public final void setGain(float aGain) {
		// Divides by 15 before clamping to [minGain, 1], e.g. 7.5 becomes 0.5 and -30 on an
		// equalized band becomes -1; the dirty serial is not touched.
		gain = Utils.clampFloat(aGain / 15.0F, minGain, 1f);
	}

	public final float getQ() {return q;}

	public final int getChannels() {return channels;}

	public final boolean setLocked(boolean lock) {
		if (equalized && (locked != lock)) {
			locked = lock;
			return true;
		} else {
			return false;
		}
	}

	public final boolean updateQ(float aQ) {
		// Exact float comparison after clamping to 0.1..12, so 15 on a band already at 12 reports
		// no change.
		aQ = Utils.clampFloat(aQ, 0.1f, 12.0f);
		if (q == aQ) {
			return false;
		}
		q = aQ;
		markDirty();
		return true;
	}

	public final boolean updateType(int aType) {
		// Same 0..6 range the constructor enforces, but out-of-range values are clamped here
		// instead of rejected.
		aType = Utils.clampInt(aType, 0, 6);
		if (type != aType) {
			type = aType;
			markDirty();
			return true;
		} else {
			return false;
		}
	}

	public final void markDirty() {
		dirtySerial = dirtySerialCounter.getAndIncrement();
	}

	public Band(int type, final int frequency, float q, String name, boolean equalized, boolean readOnly) {
		this(type, frequency, q, name, equalized, readOnly, 0, 0);
	}

	public Band(int type, final int frequency, final float q, String name, final boolean equalized, boolean readOnly, int channels, int color) {
		if ((type < 0) || (type > 6)) throw new IllegalArgumentException(ErrorLog.format(type, "type="));

		this.type = type;
		this.frequency = frequency;
		this.q = q;
		this.channels = channels;
		this.color = color;
		this.name = name;
		this.equalized = equalized;
		this.minGain = equalized ? -1f : 0f;
		this.readOnly = readOnly;
		// A new band starts with a fresh stamp, newer than any stamp taken before it.
		markDirty();
	}

	public final boolean updateGain(float aGain) {
		// Unlike setGain the input is not divided by 15; an equalized band given -2 stores -1.
		aGain = Utils.clampFloat(aGain, minGain, 1f);
		if (gain != aGain) {
			gain = aGain;
			markDirty();
			return true;
		} else {
			return false;
		}
	}

	public final boolean updateChannels(int aChannels) {
		aChannels = Utils.clampInt(aChannels, 0, 2);
		if (channels != aChannels) {
			channels = aChannels;
			markDirty();
			return true;
		} else {
			return false;
		}
	}
}
