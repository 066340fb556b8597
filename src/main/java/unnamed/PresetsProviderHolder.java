package unnamed;

/** The library provider's authority and its reverb presets, for the preset lists. */
public final class PresetsProviderHolder {
	public final String authority;
	public final ReverbPresetProvider presets;

	public PresetsProviderHolder(RestLibrary library) {
		authority = library.authority;
		presets = library.reverbPresetProvider;
	}
}
