/*
 * Shows the current section letter of a PowerList while its fast-scroll indexer moves. On the
 * first scroll event onScroll shows the popup through the enclosing Scene. It moves the popup up
 * and down when layoutMode is 1, and sets a one-character upper-case label taken either from the
 * section code or from the provider's section title. reset starts hiding through the scene, and
 * onAnimEnd makes the view invisible only if no new scroll has shown it again in the meantime.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.ItemProvider;
import unnamed.Scene;

public class ListIndexerPopupView extends FastTextView implements PowerList.ListIndexerView, Scene.AnimEndListener {
	private PowerList list;

	private boolean scrolling;

	private int popupState = 0;
	/**
	 * Starts at -1 so the first title lookup is never skipped.
	 */
	private int lastSection = -1;

	// 1 - popup that follows the indexer position
	private int layoutMode;

	private int offsetX; // horizontal shift applied in popup mode while not scrolling

	/**
	 * Records whether offsetX is currently added, so repeated setActive calls shift the view only
	 * once.
	 */
	private boolean translatedX;

	@NonNull private final CharArrayBuffer labelBuffer;

	public ListIndexerPopupView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setWillNotDraw(false);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListIndexerPopupView, defStyleAttr, defStyleRes);
		layoutMode = a.getInteger(0, 0);
		offsetX = a.getDimensionPixelSize(1, 0);
		a.recycle();

		// Only the first character of a title is ever shown, so one small buffer is reused for
		// every label.
		labelBuffer = new CharArrayBuffer(1);
	}


	public ListIndexerPopupView(Context context) {
		this(context, null, 0, 0);
	}

	public ListIndexerPopupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public void setList(PowerList powerList) {
		list = powerList;
	}

	@Override
	public final void onScroll(float y, int sectionCode, boolean containsPointer) {
		if (layoutMode == 1) {
			// update position
			final int height = getHeight();
			if (containsPointer) {
				y = getTop() + (int)(y + 0.5f) - height/2; // top is the y location (without translation), so we need to center like that
			}
			final int top = (int)(y + 0.5f) + getTop();

			// Keeps the popup inside the parent: with getTop 100, height 40, parent height 500 and
			// y 480, top is 580 and overflows, so y becomes 360 and the popup spans 460 to 500.
			if (top < 0) {
				y = -getTop();
			} else {
				final int parentHeight = ((View)getParent()).getHeight();
				if ((top + height > parentHeight)) {
					y = parentHeight - height - getTop();
				}
			}
			setTranslationY(y);
		} else {
			if (sectionCode < 0) {
				reset();
				return;
			}
		}

		// A sectionCode of 0 asks for the title of the section at the layout engine's position; a
		// positive code below 0xffff is taken as the character itself.
		final int sectionIndex = list.getLayoutEngine().position;
		final CharArrayBuffer labelBuffer = this.labelBuffer;
		final char oldFirstChar = labelBuffer.sizeCopied > 0 ? labelBuffer.data[0] : ' ';
		final int oldSize = labelBuffer.sizeCopied;

		if (popupState == 0) {
			updateScene(true);
			setVisibility(VISIBLE);
			popupState = 1; // visible
		}

		if (sectionCode == 0) {
			if (sectionIndex == lastSection) {
				// avoid unnecessary recalculations
				return;
			}
			lastSection = sectionIndex;
			final ItemProvider provider = list.getProvider();
			if (provider instanceof ItemProvider.TextIndexSupport) {
				((ItemProvider.TextIndexSupport)provider).copySectionTitle(sectionIndex, labelBuffer);
				if (labelBuffer.sizeCopied > 0) {
					labelBuffer.sizeCopied = 1;
					labelBuffer.data[0] = Character.toUpperCase(labelBuffer.data[0]);
				}
			} else {
				labelBuffer.sizeCopied = 0;
			}
			// Nothing is set again when the new label equals the old one, including when both are
			// empty.
			if (oldSize == labelBuffer.sizeCopied && (oldSize == 0 || oldFirstChar == labelBuffer.data[0])) return;
		} else if (sectionCode > 0 && sectionCode < 0xffff) {
			char sectionChar = (char)sectionCode;
			sectionChar = Character.toUpperCase(sectionChar);
			if (oldFirstChar == sectionChar) return;
			labelBuffer.sizeCopied = 1;
			labelBuffer.data[0] = sectionChar;
		} else if (sectionCode < 0) {
			reset();
			return;
		}
		setTextBuffer(labelBuffer, true);
	}

	@Override
	public final void setActive(boolean scrolling) {
		if (list.getProvider() instanceof ItemProvider.TextIndexSupport) {
			if (layoutMode == 1 && !scrolling) {
				if (!translatedX) {
					// Example: with offsetX 24, any number of idle setActive calls gives a single
					// +24 shift, which the next scrolling call removes.
					setTranslationX(getTranslationX() + offsetX);
					translatedX = true;
				}
			} else {
				if (translatedX) {
					setTranslationX(getTranslationX() - offsetX);
					translatedX = false;
				}
			}
			this.scrolling = scrolling;
		}
	}

	private void updateScene(boolean fadeshow) {
		final ViewParent parent = getParent();
		if (parent instanceof Scene.SceneHolder) {
			final Scene scene = ((Scene.SceneHolder)parent).getScene();
			// attachView runs only when hiding a shown popup, because reset calls this before
			// resetting popupState.
			if (popupState == 1 && !fadeshow) {
				scene.attachView(this);
			}
			// Showing binds offsets to listIndexerPopup_linear with a factor of 0.25; hiding
			// passes null instead.
			scene.bindViewOffsets(this, fadeshow ? new int[] { R.id.listIndexerPopup_linear } : null, 0.25f);
		}
	}

	@Override
	public final void reset() {
		if (popupState != 0) {
			updateScene(false);
			popupState = 0; // invisible
		}
	}

	@Override
	public final void onAnimEnd() {
		if (popupState == 0) {
			setVisibility(INVISIBLE);
		}
	}
}
