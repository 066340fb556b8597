package com.lanvobex.audioplayer.decoder;

import common.AnalysisListener;
import common.OpenedRunnable;
import common.ProgressRunnable;

import android.view.View;

import androidx.annotation.Keep;

import com.lanvobex.audioplayer.widget.AudioAnalysisLayout;

/**
 * Audio analysis backed by a native analyzer. Results are delivered through the native callbacks below.
 */
public class AudioAnalysis {
	 public final AnalysisListener owner;

	 public String name;
     public String album;
	 public int[] info;
     public long duration;
     public long fileSize;
	 public float scale;
	 public double[] spectrum;
	 public byte[] waveform;

	 public long handle;
	 public final Object lock = new Object();

	@Keep
    private void onOpened(String name, String album, int[] info, long duration, long fileSize, float scale) {
        this.name = name;
        this.album = album;
        this.info = info;
        this.duration = duration;
        this.fileSize = fileSize;

        this.scale = scale;

        // owner must be an AudioAnalysisLayout; any other AnalysisListener throws
        // ClassCastException here.
        View view = (AudioAnalysisLayout) owner;
        // Posts only when bit value 2 of info[5] is set, so a non-null info needs at least six
        // elements.
        if( info != null && (info[5] & 2) != 0 ) {
            view.post(new OpenedRunnable(9, view));
        }
    }

	@Keep
    private void onProgress(int progressInPercent) {
        // Same cast rule as onOpened; the update is posted to the view rather than run on the
        // calling thread.
        View view = (AudioAnalysisLayout) owner;
        view.post(new ProgressRunnable(progressInPercent, 2, view));
    }

	@Keep
    private void onResult( double[] spectrum, byte[] waveform) {
        this.spectrum = spectrum;
        this.waveform = waveform;
    }

    /*
     * Cancels ongoing analyze call
     */
    public final void cancel() {
        // The lock keeps cancel from passing a handle that release is freeing at the same time.
        synchronized( lock ) {
            if( handle != 0 ) {
                native_cancel(handle);
            }
        }
    }

    public final void release() {
        synchronized( lock ) {
            if( handle != 0 ) {
                native_release(handle);
                // Zeroing makes a second release a no-op, and cancel after release does nothing.
                handle = 0;
            }
        }
    }

	public AudioAnalysis(AnalysisListener owner) {
		this.owner = owner;
        handle = native_create();
	}

	public final int analyze(String path, int startPositionMs, int maxDurMs, int calcFlags) {
		return native_analyze(handle, path, startPositionMs, maxDurMs, calcFlags);
	}

	private native static long native_create();

	private native static void native_cancel(long handle);

	private native static void native_release(long handle);

    private native int native_analyze(long handle, String path, int startPositionMs, int maxDurMs, int calcFlags);


}
