package com.lanvobex.widget.player;

import common.AnimSettings;
import common.ByteReader;
import common.ConfigBuffer;
import common.FeatureFlags;

import java.nio.ByteBuffer;

import kotlin.math.MathKt;

public final class AnimTimeHelper {
	public static final AnimTimeHelper INSTANCE = new AnimTimeHelper();

	private AnimTimeHelper() {
	}

	public static final float calcAnimTime(float preferredDuration) {
		return calcAnimTime(preferredDuration, true);
	}

	/**
	 * Zero stays zero. Mode 0 returns 0.001 when forceNonZero, otherwise scales by 0.6, like mode
	 * 2 (300 becomes 180). Any other mode keeps the duration.
	 */
	public static final float calcAnimTime(float preferredDuration, boolean forceNonZero) {
		float duration = preferredDuration;
		if(duration != 0) {
			final AnimSettings settings = FeatureFlags.animSpeed;
			final ByteBuffer buffer = ConfigBuffer.buffer;
			final int animMode;
			// Config bytes at offsets 2 and 1 decide whether the primary or the secondary mode
			// field applies.
			if(ByteReader.readAt(buffer, 2) >= 1 || ByteReader.readAt(buffer, 1) == 4) {
				animMode = settings.primaryMode;
			} else {
				animMode = settings.secondaryMode;
			}

			switch(animMode) {
				case 0:
					if(forceNonZero) {
						return 0.001f;
					}
					duration *= 0.6f;
					break;
				case 2:
					duration *= 0.6f;
					break;

			}
		}
		return duration;
	}

	/**
	 * Integer variant. Mode 0 returns 1, never 0. Mode 2 rounds 0.6 × duration, so 250 becomes 150
	 * and 5 becomes 3.
	 */
	public static final int calcIntAnimTime(int preferredDuration) {
		int duration = preferredDuration;
		if (duration != 0) {
			final AnimSettings settings = FeatureFlags.animSpeed;
			final ByteBuffer buffer = ConfigBuffer.buffer;
			final int animMode;
			if (ByteReader.readAt(buffer, 2) >= 1 || ByteReader.readAt(buffer, 1) == 4) {
				animMode = settings.primaryMode;
			} else {
				animMode = settings.secondaryMode;
			}
			switch (animMode) {
				case 0:
					return 1;
				case 2:
					duration = MathKt.roundToInt(0.6f * duration);
					break;

			}
		}
		return duration;
	}

}
