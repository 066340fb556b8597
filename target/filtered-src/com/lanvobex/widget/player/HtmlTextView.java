package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.pixplicity.htmlcompat.HtmlCompat;

/**
 * TextView whose text is an HTML string attribute. Img sources are drawable resource names, tinted
 * by the color attribute when it is non-zero.
 */
@SuppressWarnings("javadoc")
public class HtmlTextView extends TextView {

	public HtmlTextView(Context context) {
		super(context);
		applyAttributes(context, null);
	}

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs);
	}

	public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.html_text_view, 0, 0);
		String html = a.getString(1);

		final int tintColor = a.getColor(0, 0);
		a.recycle();
		// Runs after super, so the HTML replaces any text from the usual text attribute; without
		// HTML that text stays.
		if (html != null) {
			setText(HtmlCompat.null__3(context, html, 0, new Help.ResourceDrawableGetter(context, tintColor, 0)));
		}
	}

}
