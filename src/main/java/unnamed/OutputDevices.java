package unnamed;

/**
 * The message an output device's setup posts once its settings are stored.
 */
public final class OutputDevices {
	private OutputDevices() {
	}

	/** The output (plugin unique name, null for the current one) and the device route name set up */
	public static final class DeviceSelectedEvent {
		public final String uniqName, device;

		public DeviceSelectedEvent(String uniqName, String device) {
			this.uniqName = uniqName;
			this.device = device;
		}
	}
}
