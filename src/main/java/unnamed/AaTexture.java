package unnamed;

import com.lanvobex.milk.TempNativeRef;

/**
 * Album art loaded by the visualizer's native loader, owned until released.
 */
public final class AaTexture extends TempNativeRef {

	public AaTexture(int nativeContext) {
		super(nativeContext);
	}
}
