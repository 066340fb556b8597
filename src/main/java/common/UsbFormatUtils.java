package common;

/** The native output sample formats. */
public final class UsbFormatUtils {
	private UsbFormatUtils() {
	}

	/** @return the bits a sample of the format takes: 1 16-bit, 19 24-bit, 3 and 20 32-bit (float); 0 for another */
	public static int getFormatBits(int sampleFormat) {
		switch(sampleFormat) {
			case 1: return 16;
			case 19: return 24;
			case 3:
			case 20: return 32;
			default: return 0;
		}
	}
}
