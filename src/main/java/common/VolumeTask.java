package common;

import com.lanvobex.audioplayer.output.cc.CcPluginService;

/** Sets the cast device's volume on the main thread, where the session may be called. */
public final class VolumeTask implements Runnable {
	private final CcPluginService cc;
	private final float volume;

	public VolumeTask(CcPluginService cc, float volume) {
		this.cc = cc;
		this.volume = volume;
	}

	@Override
	public void run() {
		cc.setCastVolume(volume);
	}
}
