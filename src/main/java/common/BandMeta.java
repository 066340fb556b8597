package common;

/**
 * The meta of a filter band: the one marker every dsp Band shares (Band.sharedMarker), which tells
 * a band of the DSP's own lists apart.
 */
public final class BandMeta {
}
