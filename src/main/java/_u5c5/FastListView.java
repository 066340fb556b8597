package _u5c5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The main screen's list host (id list) whose {@link ListConfig} the top navigation scene measures with. */
public class FastListView extends FrameLayout {
	public final ListConfig config = new ListConfig();

	public FastListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
