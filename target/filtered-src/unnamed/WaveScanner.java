package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanvobex.audioplayer.decoder.ScanDecode;
import com.lanvobex.audioplayer.rest.RestProvider;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Computes waveforms on the given looper's thread, posts them, and stores them for non-cue tracks.
 */
public final class WaveScanner {
	public static final int MSG_SCAN_FILE = 1;
	public static final int MSG_RELEASE = -1;
	
	@NonNull public final HandlerThread thread;
	@NonNull public final WaveHandler handler;
	
	@NonNull final ScanDecode scanner;
	
	final @NonNull MessageBus listener;
	final @NonNull RestProvider restProvider;
	final @NonNull RestLibrary library;

	@Nullable ByteBuffer byteBuffer; // scan thread, reused for each scan
	@Nullable FloatBuffer floatBuffer; // scan thread, reused for each scan
	@Nullable ContentValues values; // scan thread, reused
	final @NonNull String[] idArgs = new String[1]; // scan thread, reused
	
	public WaveScanner(Context appContext, @NonNull Looper looper, @NonNull MessageBus listener) {
		handler = new WaveHandler(looper);
		// The looper must belong to a HandlerThread, otherwise this cast throws.
		thread = (HandlerThread)UiUtils.assertNonNull(looper.getThread());
		scanner = new ScanDecode();
		this.listener = listener;
		restProvider = (RestProvider)UiUtils.assertNonNull(appContext.getApplicationContext().getSystemService("__RestProvider"));
		library = (RestLibrary)UiUtils.assertNonNull(restProvider.restLibrary);
	}

	public final class WaveHandler extends Handler {
		public WaveHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_SCAN_FILE: { // On the scan thread
					if(msg.obj instanceof ScanRequest) {
						ScanRequest scanRequest = (ScanRequest)msg.obj;

						TrackEntry request = scanRequest.request;

						ParcelFileDescriptor fd = scanRequest.fd;
						try {
							String path = request.path;
							int fdNum = fd != null ? fd.getFd() : -1;
							int cueOffsetMs = request.cueOffsetMs;
							int durationMs = request.getDurationMs();
							float[] waveform;
							// A zero nativeHandle yields no waveform. Nothing is posted or stored,
							// but the descriptor is still closed.
							if(scanner.nativeHandle != 0) {
								waveform = ScanDecode.native_scan(scanner.nativeHandle, path, fdNum, cueOffsetMs, durationMs);
							} else {
								waveform = null;
							}
							if(waveform != null && waveform.length > 0) {
								request.waveform = waveform;
								listener.postAsync(2131558558, 0, 0, request);
								// Cue tracks keep the waveform in memory only. It is never written
								// to the folder_files row.
								if(!request.isCueTrack()) {
									ContentValues values = WaveScanner.this.values;
									if(values == null) values = WaveScanner.this.values = new ContentValues();
									
									// reuse
									ByteBuffer byteBuffer;
									FloatBuffer floatBuffer;
									// 100 floats × 4 bytes = 400 bytes. The float view shares the
									// byte buffer's storage, so putting floats fills the array
									// stored below. Positions are reset because put() advances
									// them.
									if(waveform.length == 100) { // Common length, buffers are reused
										byteBuffer = WaveScanner.this.byteBuffer;
										floatBuffer = WaveScanner.this.floatBuffer;
										if(byteBuffer == null || floatBuffer == null) {
											byteBuffer = ByteBuffer.allocate(400);
											WaveScanner.this.byteBuffer = byteBuffer;
											floatBuffer = byteBuffer.asFloatBuffer();
											WaveScanner.this.floatBuffer = floatBuffer;
										}
										((Buffer)floatBuffer).position(0);
										((Buffer)byteBuffer).position(0);
									} else { // Other lengths
										byteBuffer = ByteBuffer.allocate(waveform.length * 4);
										floatBuffer = byteBuffer.asFloatBuffer();
									}
									floatBuffer.put(waveform);
									
									values.put("wave", byteBuffer.array());
									
									String[] idArgs = WaveScanner.this.idArgs;
									// The row is matched by fileId, with the argument array reused
									// across scans.
									idArgs[0] = Long.toString(request.fileId);
									
									restProvider.update(library.folderFiles.getContentUri(), values, "folder_files._id=?", idArgs);
								}
							}
						} finally {
							// The handler owns the descriptor once a ScanRequest is handled, and
							// closes it on every path, including exceptions.
							if(fd != null) try {
								fd.close();
							} catch(IOException e) {
								Log.e("ScanDecodeAPI", "", e);
							}
						}
					}
					break;
				}
				case MSG_RELEASE: {
					scanner.release();
					break;
				}
			}
		}
	}
	
	public static final class ScanRequest {
		@Nullable final ParcelFileDescriptor fd;
		@NonNull final TrackEntry request;

		public ScanRequest(@NonNull TrackEntry request, @Nullable ParcelFileDescriptor fd) {
			this.request = request;
			this.fd = fd;
		}
	}
}
