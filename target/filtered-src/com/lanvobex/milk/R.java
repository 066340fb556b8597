package com.lanvobex.milk;

/** Hand-written styleable indices, assigned in a static block so they are not compile-time constants */
public final class R {
	public static final class styleable {
		public static final int bgColorStart;
		public static final int bgColorEnd;
		public static final int aspectRatio;
		public static final int aaBlurScaleSize;
		public static final int aaBlurLevel;
		public static final int aaBlurSaturation;
		public static final int aaBlurIntensity;
		public static final int[] attributes;

		static {
			bgColorStart = 0;
			bgColorEnd = 1;
			aspectRatio = 2;
			aaBlurScaleSize = 4;
			aaBlurLevel = 5;
			aaBlurSaturation = 6;
			aaBlurIntensity = 7;
			attributes = new int[] {
					0x7f0100ef, 0x7f0100f0, 0x7f0100f1, 0x7f0100f2, 0x7f0100f3,
					0x7f0100f4, 0x7f0100f5, 0x7f0100f6
			};
		}
	}
}
