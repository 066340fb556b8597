package common;

import com.lanvobex.widget.player.ColorCircleSelector;

/**
 * What a ColorCircleSelector reports to (its listener, else a parent that is one): the color and color
 * resource shown as selected, and the user's pick.
 */
public interface ColorSelectionListener {
	/** @return the selected ARGB color, 0 for none */
	int getSelectedColor();

	/** @return the selected color's resource id, 0 for none */
	int getSelectedResId();

	void onColorSelected(ColorCircleSelector selector, int color, int colorResId);
}
