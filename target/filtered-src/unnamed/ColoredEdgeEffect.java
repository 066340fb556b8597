package unnamed;

import android.content.res.TypedArray;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

public final class ColoredEdgeEffect extends OverscrollHelper {

	protected static final int[] ATTRS = {android.R.attr.colorEdgeEffect};

	public ColoredEdgeEffect(@NonNull View view) {
		super(view, false, new PowerListTouchHandler(
				UiUtils.assertNonNull(view.getContext()), new OverscrollController(view.getContext(), false)));
		// Theme's colorEdgeEffect, opaque black when unset; the TypedArray is recycled after
		// reading.
		TypedArray ta = view.getContext().obtainStyledAttributes(ATTRS);
		setColorEdgeEffect(ta.getColor(0, 0xff000000));
		ta.recycle();
	}
}
