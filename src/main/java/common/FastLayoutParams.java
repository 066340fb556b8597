package common;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.FastLayout;

/**
 * The layout params of {@link FastLayout}, under the name its newer callers use.
 */
public class FastLayoutParams extends FastLayout.FlexLayoutParams {
	public FastLayoutParams(int width, int height) {
		super(width, height);
	}

	public FastLayoutParams(Context c, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(c, attrs, defStyleAttr, defStyleRes);
	}
}
