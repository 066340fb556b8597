package com.lanvobex.audioplayer.decoder;

import android.util.Log;

import com.lanvobex.audioplayer.processing.PinnedBuffer;

/**
 * Wraps one native decoder handle. A handle of 0 means nothing is open, and close and finalize
 * both rely on that.
 */
public abstract class DecoderBase {
	protected TrackInfo trackInfo = new TrackInfo();
	protected int mPosition;
	protected int handle;

	public void open(String path) throws OpenException {
		// Any previous handle is released first, so reopening the same object never leaves an
		// earlier native decoder open.
		close();
		mPosition = 0;
		// native_open returns 0 on failure
		handle = native_open(path, trackInfo);
		if(handle == 0) {
			Log.e("DecoderBase", "native_open returned error=" + handle);
			throw new OpenException("Can't open file " + path);
		}
	}

	@Override
	protected  void finalize() {
		if(handle != 0) close();
	}

	public final TrackInfo getTrackInfo() {
		return trackInfo;
	}

	public final int getPosition() {
		return mPosition;
	}

	public final boolean fill(PinnedBuffer buf) {
		buf.partOffset = 0;
		final int filled = native_fill(handle, buf.native_pinned_buffer_ptr, buf.bufferLength, buf);
		// Zero or a negative count returns false and leaves partLength as it was; partOffset has
		// already been reset to 0.
		if(filled > 0) {
			buf.partLength = filled; 
			return true;
		}
		return false;
	}

	public final void seek(int ms) {
		native_seek(handle, ms);
	}

	protected abstract int native_open(String filepath, TrackInfo trackInfo);

	protected abstract void native_seek(int handle, int ms);

	protected abstract int native_fill(int handle, int buffer, int toFill, PinnedBuffer buf);

	protected abstract void native_release(int handle);

	public final void close() {
		if(handle != 0) {
			native_release(handle);
			handle = 0;
		}
	}

	public static final class OpenException extends Exception {
		public OpenException(String msg) {
			super(msg);
		}
	}
}
