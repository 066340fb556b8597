package common;

/**
 * What an output tells the player of the device it plays to (cmd_player_output_meta_changed):
 * the output type, the device's name and lines, and the rate and format it takes.
 */
public class OutputMeta {
	public final int type;
	public final String deviceName;
	public final String typeLabel;
	public final String subtitle;
	public final String variant;
	public final int sampleRate;
	public final int sampleFormat;
	public final int formatBits;
	public final int[] sampleRates;
	public final int[] sampleFormats;

	public OutputMeta(int type, String deviceName, String typeLabel, String subtitle, String variant, int sampleRate, int sampleFormat,
			int formatBits, int[] sampleRates, int[] sampleFormats) {
		this.type = type;
		this.deviceName = deviceName;
		this.typeLabel = typeLabel;
		this.subtitle = subtitle;
		this.variant = variant;
		this.sampleRate = sampleRate;
		this.sampleFormat = sampleFormat;
		this.formatBits = formatBits;
		this.sampleRates = sampleRates;
		this.sampleFormats = sampleFormats;
	}
}
