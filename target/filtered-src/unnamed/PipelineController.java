package unnamed;

import com.lanvobex.audioplayer.processing.Pipeline2;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Drives tracks through attached pipelines. getBuffer is declared non-null, so callers need no
 * null check.
 */
public interface PipelineController{
	
	public interface TrackListener{
		
		void onTrackInfo(int bits, int channels,
				int sampleRate, int bitrate, int duration, int decoderCaps,
				String customMetadata, boolean hasMetadata,
				int flags, float gain, float peak,
				float rms, float loudness);
		
		void onTrackChanged(TrackListener listener);
		
	}
	
	void setTrack(TrackListener listener, int trackNum);
	void setListener(TrackListener listener, int mode);
	void setTrackRange(TrackListener listener, int startTrack, int endTrack);
	@NonNull BufferSink getBuffer();
	
	void setMode(int mode);
	void attachPipeline(int i, Pipeline2 pipeline);
	void release();
	
}
