package unnamed;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Renderer settings, plus the bar rectangle from BarsRectSetter.
 */
public interface RendererControl extends BarsRectSetter {
	void setFlags(boolean isFullResultsPlaylist, boolean isCompiledPresets, boolean isFullVsync);
	/**
	 * Both the URI and the bitmap holder may be null.
	 */
	void setAABitmapWrapper( @Nullable String inURI, @Nullable BitmapHolder bitmapWrapper, boolean isNPOT, int fileSerial );
	void setAARatio( float ratio );
	void setMilkMode(boolean enableVSync, int prerenderMaxCnt);
}
